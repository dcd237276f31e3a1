/*
 * Base controller for component pages that sets up model attributes for a container view or an
 * assist view. It can re-render a whole component template, or one element of it, with fresh data,
 * and it calls component methods named in request parameters. Requests carry widgetName,
 * methodName and params, a JSON array that is converted to arguments for the reflective helpers of
 * AbstractComponent. An optional map from device type to classification selects device-specific
 * templates. The view setup methods throw while servicePath or the container paths are empty
 * strings.
 */
package com.ai.vita;

import com.ai.vita.template.TemplateLoader;
import com.ai.vita.utils.UserAgent;

import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SpringContextHolder;
import org.springframework.ui.Model;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

/**
 * 系统自带的容器协助控制器
 * 
 */
public abstract class AbstractController extends AbstractComponent{

    protected static final Logger logger = LoggerFactory.getLogger(AbstractController.class);

    

    private String widgetContainer = "vita/container/widgetContainer";

    /**
     * @return 返回 widgetContainer
     */
    public String getWidgetContainer() {
        return widgetContainer;
    }

    /**
     * @param widgetContainer
     *            要设置的 widgetContainer
     */
    public void setWidgetContainer(String widgetContainer) {
        this.widgetContainer = widgetContainer;
    }

    private String assistContainer = "vita/container/assistContainer";

    /**
     * @return 返回 assistContainer
     */
    public String getAssistContainer() {
        return assistContainer;
    }

    /**
     * @param assistContainer
     *            要设置的 assistContainer
     */
    public void setAssistContainer(String assistContainer) {
        this.assistContainer = assistContainer;
    }

    /**
     * This is empty by default, and initView and initAssist throw until a non-empty value is set.
     */
    private String servicePath = "";

    /**
     * @return 返回 servicePath
     */
    public String getServicePath() {
        return servicePath;
    }

    /**
     * @param servicePath
     *            要设置的 servicePath
     */
    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    /**
     * Keys are device types reported by UserAgent and values are template classifications. Null
     * turns device-specific templates off.
     */
    private Map<String, String> classifications = null;
    /**
     * @return classifications
     */
    public Map<String, String> getClassifications() {
        return classifications;
    }

    /**
     * @param classifications
     *            要设置的 classifications
     */
    public void setClassifications(Map<String, String> classifications) {
        this.classifications = classifications;
    }

    /**
     * Null when no map is configured or when the device type has no entry, and that null is passed
     * on as the classification.
     */
    protected String getClassification(HttpServletRequest request){
        String classification = null;
        if (getClassifications()!=null) {
            UserAgent ua = UserAgent.parse(request);
            classification = classifications.get(ua.getDeviceType());
        }
        return classification;
    }

    protected String refreshView(String widgetName, String classification, Object[] args, Model m) throws Exception {

        String resourcesPath = TemplateLoader.getTemplatePath(widgetName + "-tpl", "html",classification);
        if (resourcesPath == null) {
            throw new Exception("视图刷新时，未找到视图模版，模版名称为" + widgetName + "-tpl.html");
        }
        // The view name is the template path after its third "/" without the extension, so
        // "/a/b/c/d.html" gives "c/d". With fewer than three slashes, ordinalIndexOf returns -1
        // and the cut starts at 0.
        int startIndex = StringUtils.ordinalIndexOf(resourcesPath, "/", 3) + 1;
        int endIndex = resourcesPath.lastIndexOf(".");
        resourcesPath = resourcesPath.substring(startIndex, endIndex);
        
        // The component's achieveData result becomes the options attribute. A null result leaves
        // the model without options.
        Map options = achieveData(widgetName, args);
        if (options!=null) {
            m.addAttribute("options", JSONObject.fromObject(options));
        }

        return resourcesPath;
    }

    public String refreshView(HttpServletRequest request, Model m) throws Exception{
        String wName = request.getParameter("widgetName");
        String params = request.getParameter("params");
        // params is a JSON array whose elements become the positional arguments of the component
        // method.
        Object[] args = jsonConverter.toBean(params, Object[].class);
        String classification = getClassification(request);
        return refreshView(wName, classification, args, m);
    }


    /**
     * 部分刷新视图（或某几个组件）
     * 
     * @throws Exception
     */
    protected void refreshPart(String widgetName, String classification, String methodName, Object[] args, String selector, String keyName, Writer writer)
            throws Exception {

        // The method is matched by the runtime classes of the converted arguments, so the JSON
        // values must convert to exactly the parameter types.
        Object data = invokeMethod(widgetName, methodName, args);

        VelocityContext ctx = new VelocityContext();
        @SuppressWarnings({ "rawtypes", "unchecked" })
        Map<String, Object> options = new HashMap();

        // A Map result is copied key by key into options. Any other result must be named through
        // keyName, with a List becoming a JSON array and anything else a JSON object.
        if (data instanceof Map) {
            for (Iterator<String> keys = ((Map) data).keySet().iterator(); keys.hasNext();) {
                String key = keys.next();
                options.put(key, ((Map) data).get(key));
            }
        } else {
            if (keyName == null) {
                throw new RuntimeException("获取到的数据不是map类型，或者没有指定keyName");
            }
            if (data instanceof List) {
                options.put(keyName, JSONArray.fromObject(data));
            } else {
                options.put(keyName, JSONObject.fromObject(data));
            }
        }
        ctx.put("options", JSONObject.fromObject(options));

        // Only the first element matching the selector is rendered, so the selector must match an
        // element of the template, otherwise e is null and toString throws.
        String resources = TemplateLoader.getTemplate(widgetName + "-tpl", "html",classification);
        Document doc = Jsoup.parse(resources);
        Element e = doc.select(selector).first();

        VelocityConfigurer vc = (VelocityConfigurer) SpringContextHolder.getBean("velocityConfigurer");
        // Jsoup writes characters such as & and quotes as entities, so the element HTML is
        // unescaped back before Velocity evaluates it.
        vc.getVelocityEngine().evaluate(ctx, writer, "", StringEscapeUtils.unescapeHtml(e.toString()));

    }

    

    public void refreshPart(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The content type is set before getWriter is called so the UTF-8 charset applies to the
        // written fragment.
        response.setContentType("text/html;charset=utf-8");
        String widgetName = request.getParameter("widgetName");
        String methodName = request.getParameter("methodName");
        String params = request.getParameter("params");
        Object[] args = jsonConverter.toBean(params, Object[].class);
        String selector = request.getParameter("selector");
        String keyName = request.getParameter("keyName");
        String classification = getClassification(request);
        refreshPart(widgetName, classification, methodName, args, selector, keyName, response.getWriter());
    }

    /** 调用服务 **/
    protected Object callService(HttpServletRequest request) throws Exception {
        String widgetName = request.getParameter("widgetName");
        String methodName = request.getParameter("methodName");
        String params = request.getParameter("params");
        Object[] args = jsonConverter.toBean(params, Object[].class);
        return invokeMethod(widgetName, methodName, args);
    }

    /**
     * 移除会话
     */
    protected void removeSession() {

    }

    /** 刷新会话，默认不做处理 **/
    protected void refreshSession(String session){
        
    }

    protected String initView(String compCode, String title, Object options, Model m, HttpServletRequest request) throws Exception {
        
        // inFrame is true only for the exact value "true", and any other or missing value gives
        // false.
        String inFrame = request.getParameter("inFrame");
        String classification = getClassification(request);
        m.addAttribute("classification", classification);
        m.addAttribute("inFrame", "true".equals(inFrame));

        m.addAttribute("compCode", compCode);
        m.addAttribute("title", title);
        m.addAttribute("version", getVersion());

        // A null options value reaches the view as an empty JSON object.
        if (options == null) {
            options = new HashMap();
        }
        JSONObject o = JSONObject.fromObject(options);
        m.addAttribute("compOptions", o);

        // 视图中会使用到的一些参数
        if ("".equals(getServicePath())) {
            throw new Exception("请在你的controller的构造函数里，或者在调用本方法之前，给this.servicePath指定基础容器的地址");
        }
        m.addAttribute("servicePath", getServicePath());

        if ("".equals(getWidgetContainer())) {
            throw new Exception("请在你的controller的构造函数里，或者在调用本方法之前，给this.widgetContainer指定基础容器的地址");
        }

        // The field is returned directly rather than through the getter, so an overriding
        // getWidgetContainer only affects the empty check.
        return widgetContainer;
    }

    protected String initAssist(HttpServletRequest request, Model m) throws Exception {
        String assistName = request.getParameter("assist");
        // The script is the template named by the assist parameter plus "-assist", so assist=grid
        // loads grid-assist.js.
        String assist = TemplateLoader.getTemplate(assistName + "-assist", "js");
        String inFrame = request.getParameter("inFrame");
        String appoint = request.getParameter("appoint");
        if (appoint!=null) {
            StringBuffer ta = new StringBuffer();
            // appointedNode is inserted right after the first "{", so "init({a:1})" becomes
            // "init({appointedNode : \"x\",a:1})". If the script has no "{", indexOf gives -1 and
            // the text goes at the very start.
            int sp = assist.indexOf("{")+1;
            // 请求参数写入脚本字符串前需转义
            ta.append(assist.substring(0, sp))
            .append("appointedNode : \"")
            .append(StringEscapeUtils.escapeJavaScript(appoint))
            .append("\",")
            .append(assist.substring(sp));
            assist = ta.toString();
        }
        m.addAttribute("inFrame", "true".equals(inFrame));
        m.addAttribute("assist", assist);
        m.addAttribute("assistName", assistName);
        m.addAttribute("version", getVersion());

        // 视图中会使用到的一些参数
        @SuppressWarnings("unchecked")
        Enumeration<String> e = request.getParameterNames();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Map<String, Object> map = new HashMap();
        // Every other request parameter is forwarded to the view as JSON, and getParameter keeps
        // only the first value of a repeated parameter.
        while (e.hasMoreElements()) {
            String paramName = e.nextElement();
            if (!paramName.equals("assist") && !paramName.equals("inFrame") && !paramName.equals("appoint")) {
                String paramValue = request.getParameter(paramName);
                map.put(paramName, paramValue);
            }
        }
        if (!map.isEmpty()) {
            m.addAttribute("params", jsonConverter.toJson(map));
        }

        if ("".equals(getServicePath())) {
            throw new Exception("请在你的controller的构造函数里，或者在调用本方法之前，给this.servicePath指定基础容器的地址");
        }
        m.addAttribute("servicePath", getServicePath());

        if ("".equals(getAssistContainer())) {
            throw new Exception("请在你的controller的构造函数里，或者在调用本方法之前，给this.assistContainer指定协助能力的容器的地址");
        }

        return getAssistContainer();
    }

    protected void removeParty() {

    }

    protected void refreshParty() {

    }

    /**
     * 组装组件数据
     * 
     * @param params
     * @return
     * @throws Exception
     */
    public Map achieveData(Object... params) throws Exception {
        // Returns null unless overridden, so refreshView adds no options for a component that
        // keeps this default.
        return null;
    }
}
