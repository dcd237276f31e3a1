/*
 * Loads text templates from classpath locations into static maps keyed by file name, recording
 * each one's content, its path relative to the jar or classes root, and its last-modified time.
 * Spring injects the settings, then calls setApplicationContext to publish the bean named
 * "templateLoader" into a static field, and init scans the configured paths. After that the static
 * methods build a full file name from name, device type and minified suffix and look it up. In
 * real-time mode getTemplate reloads a template when its file is newer than the recorded time.
 */
package com.ai.vita.template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * 模板载入器
 */
@SuppressWarnings("unused")
public class TemplateLoader implements ApplicationContextAware {

    /**
     * 模板载入器
     */
    private static TemplateLoader loader;

    /**
     * 载入
     *
     * @param applicationContext
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Every static method reads settings through this field, so any of them called before the
        // context is set throws a NullPointerException.
        loader = (TemplateLoader) applicationContext.getBean("templateLoader");
    }

    /**
     * 资源列表
     */
    private static HashMap<String, String> resources = new HashMap<String, String>();

    /**
     * 路径列表
     */
    private static HashMap<String, String> paths = new HashMap<String, String>();

    /**
     * 最后修改时间
     */
    private static HashMap<String, Long> lastModify = new HashMap<String, Long>();

    /**
     * 包含模板（模版名称、扩展名、类别名称）
     */
    public static boolean containTemplate(String... tInfo) {
        // Only the cache is checked, with no real-time reload; a template that was empty when
        // loaded is never stored and reports false.
        String name = getRealTemplateName(tInfo);
        return resources.get(name) != null;
    }

    /**
     * 获取模板（模版名称、扩展名、类别名称）
     */
    public static String getTemplate(String... tInfo) {
        String name = getRealTemplateName(tInfo);
        if (loader.isRealTime()) {
            String path = paths.get(name);
            if (path != null) {
                // The stored relative path is resolved again with the classpath*: prefix, so every
                // classpath root holding that path is checked.
                Resource[] resources = loader.getResources(path);
                for (int i = 0; i < resources.length; i++) {
                    Resource r = resources[i];
                    Long time = lastModify.get(name);
                    try {
                        // A file is reread only when it has no recorded time or its time is newer,
                        // so unchanged templates are served from the cache.
                        if (time == null || r.lastModified() > time) {
                            loader.handleResource(r);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns the cached, possibly just refreshed, text, or null if nothing was ever loaded
        // under this name.
        return resources.get(name);
    }

    /**
     * 获取模板路径（模版名称、扩展名、类别名称）
     */
    public static String getTemplatePath(String... tInfo) {
        String name = getRealTemplateName(tInfo);
        return paths.get(name);
    }

    /**
     * 获取真实的模版名称（模版名称、扩展名、类别名称）
     */
    public static String getRealTemplateName(String... params) {
        // At least two arguments are required, and fewer throw ArrayIndexOutOfBoundsException. For
        // example ("button-tpl", "html", "mobile") with minified on and suffix "min" gives
        // "button-tpl.mobile.min.html", while ("button-tpl", "html") with minified off gives
        // "button-tpl.html".
        String name = params[0];
        String extName = params[1];
        String deviceType = "";
        if (params.length > 2) {
            deviceType = params[2];
        }
        StringBuffer realName = new StringBuffer();
        realName.append(name);
        // A null or empty device type adds no segment.
        if (deviceType != null && !"".equals(deviceType)) {
            realName.append(".").append(deviceType);
        }
        if (loader.isMinified()) {
            realName.append(".").append(loader.getMinifiedExt());
        }
        realName.append(".").append(extName);
        return realName.toString();
    }

    /**
     * 模板中可使用的配置参数
     */
    public static String getProperties(String key) {
        // Returns null when no properties map was configured.
        if (loader.getProperties() == null) return null;
        return loader.getProperties().get(key);
    }

    /**
     * 资源路径（例如：resources/widget-tpl/）
     */
    private String[] resourcePaths;

    public void setResourcePaths(String[] resourcePaths) {
        // The array is copied, so later changes to the caller's array do not alter the scan list;
        // a null argument throws NullPointerException.
        this.resourcePaths = new String[resourcePaths.length];
        System.arraycopy(resourcePaths, 0, this.resourcePaths, 0, resourcePaths.length);
    }

    /**
     * 是否实时更新最新的模板
     */
    private boolean realTime;

    public boolean isRealTime() {
        return realTime;
    }

    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    /**
     * 安全过滤（例如：js,css,html）
     */
    private String filter;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * 是否包含子文件夹（文件夹不会作为模板加载）
     */
    private boolean subDirectory;

    public boolean hasSubDirectory() {
        return subDirectory;
    }

    public void setSubDirectory(boolean subDirectory) {
        this.subDirectory = subDirectory;
    }

    /**
     * 是否压缩
     */
    private boolean minified;

    public boolean isMinified() {
        return minified;
    }

    public void setMinified(boolean minified) {
        this.minified = minified;
    }

    /**
     * 压缩后缀
     */
    private String minifiedExt = "min";

    public String getMinifiedExt() {
        return minifiedExt;
    }

    public void setMinifiedExt(String minifiedExt) {
        this.minifiedExt = minifiedExt;
    }

    /**
     * 模板中可使用的配置参数
     */
    private Map<String, String> properties;

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * 资源表达式解析器
     */
    private ResourcePatternResolver resourcePatternResolver;

    {
        resourcePatternResolver = new PathMatchingResourcePatternResolver();
    }

    /**
     * 初始化，开始加载模板
     */
    public void init() {
        // With no paths configured, init loads nothing and every lookup returns null.
        if (this.resourcePaths != null && this.resourcePaths.length > 0) {
            ArrayList<Resource> resources = new ArrayList<Resource>();
            String[] filters;
            if (this.filter != null && !"".equals(this.filter)) {
                // Entries are not trimmed, so "js, css" yields " css", which matches no extension.
                filters = this.filter.split(",");
            } else {
                filters = new String[0];
            }
            for (int i = 0; i < this.resourcePaths.length; i++) {
                String r = this.resourcePaths[i];
                // An entry containing a dot is treated as a single file pattern, and its extension
                // is the segment after the first dot of the file name: "tpl/a.html" gives "html",
                // but "tpl/a.min.js" gives "min".
                if (r.split("\\.").length > 1) {
                    String fileName = r.substring(r.lastIndexOf("/") + 1);
                    if (filters.length == 0 || Arrays.asList(filters).contains(fileName.split("\\.")[1])) {
                        Collections.addAll(resources, getResources(r));
                    }
                } else {
                    if (!r.endsWith("/")) {
                        r += "/";
                    }
                    if (this.hasSubDirectory()) {
                        r += "**/";
                    }
                    if (filters.length > 0) {
                        for (int j = 0; j < filters.length; j++) {
                            Collections.addAll(resources, getResources(r + "*." + filters[j]));
                        }
                    } else {
                        Collections.addAll(resources, getResources(r + "*.*"));
                    }
                }
            }
            // Resources are stored in scan order, so a later file with the same file name
            // overwrites an earlier one.
            this.handleResource(resources);
        }
    }

    /**
     * 获取资源列表
     */
    private Resource[] getResources(String path) {
        // 例如: classpath*:resources/widget-tpl/*.html
        Resource[] array = null;
        try {
            array = this.resourcePatternResolver.getResources(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 处理资源列表
     */
    private void handleResource(ArrayList<Resource> resourceList) {
        handleResource(resourceList.toArray(new Resource[0]));
    }

    /**
     * 处理资源列表
     */
    private void handleResource(Resource[] resourceArray) {
        for (int i = 0; i < resourceArray.length; i++) {
            handleResource(resourceArray[i]);
        }
    }

    /**
     * 处理资源
     */
    private void handleResource(Resource r) {
        // Missing or unreadable resources are skipped without notice.
        if (r.exists() && r.isReadable()) {
            Reader reader = null;
            try {
                String fileName = r.getFilename();
                // The text is decoded as UTF-8 one character at a time, and each '\r' is dropped,
                // so CRLF line endings become LF.
                reader = new InputStreamReader(r.getInputStream(), "UTF-8");
                StringBuffer content = new StringBuffer();
                int tempChar;
                while ((tempChar = reader.read()) != -1) {
                    if (tempChar != '\r') {
                        content.append((char) tempChar);
                    }
                }
                String text = content.toString();
                // Empty files are not registered, so they stay invisible to containTemplate and
                // getTemplate.
                if (!"".equals(text)) {
                    resources.put(fileName, text);
                    // The URL path is cut to the part after "jar!/" or "/classes/". For example
                    // ".../app.jar!/widget-tpl/a.html" becomes "widget-tpl/a.html", which
                    // getTemplate can pass back to getResources.
                    String path = r.getURL().getPath();
                    if (path.indexOf("jar!/") > -1) {
                        path = path.split("jar!/")[1];
                    } else if (path.indexOf("/classes/") > -1) {
                        path = path.split("/classes/")[1];
                    }
                    paths.put(fileName, path);
                    // This time is the baseline that getTemplate compares against in real-time
                    // mode.
                    lastModify.put(fileName, r.lastModified());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed in finally, so the stream is released even when reading
                // fails.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
