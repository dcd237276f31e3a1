/*
 * Wraps a parsed user-agent-utils UserAgent and exposes browser, operating system and device
 * details as plain strings. It can be created from a request's User-Agent header or from a raw
 * string. getGroup collects the eight values into one map under fixed keys.
 */
package com.ai.vita.utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户代理解析助手
 */
public class UserAgent {

    private eu.bitwalker.useragentutils.UserAgent ua;

    /**
     * 解析器（请求）
     */
    public static UserAgent parse(HttpServletRequest request) {
        // Reads only the User-Agent header and passes it to the string parser.
        return parse(request.getHeader("User-Agent"));
    }

    /**
     * 解析器（字符串）
     */
    public static UserAgent parse(String userAgentString) {
        return new UserAgent(eu.bitwalker.useragentutils.UserAgent.parseUserAgentString(userAgentString));
    }

    /**
     * 构造器
     */
    public UserAgent(eu.bitwalker.useragentutils.UserAgent userAgent) {
        this.ua = userAgent;
    }

    /**
     * 浏览器版本
     */
    public String getBrowserVersion() {
        // The library returns no version when none was recognised, so null is returned rather than
        // dereferenced.
        if (this.ua.getBrowserVersion() == null) {
            return null;
        }
        return this.ua.getBrowserVersion().getVersion();
    }

    /**
     * 浏览器名称
     */
    public String getBrowser() {
        return this.ua.getBrowser().getName();
    }

    /**
     * 浏览器类别
     */
    public String getBrowserType() {
        return this.ua.getBrowser().getBrowserType().getName();
    }

    /**
     * 浏览器制造商
     */
    public String getBrowserManufacturer() {
        return this.ua.getBrowser().getManufacturer().getName();
    }

    /**
     * 浏览器渲染引擎
     */
    public String getBrowserRenderingEngine() {
        // This returns the enum constant's name(), unlike the other getters, which return a
        // display name.
        return this.ua.getBrowser().getRenderingEngine().name();
    }

    /**
     * 操作系统名称
     */
    public String getOperatingSystem() {
        return this.ua.getOperatingSystem().getName();
    }

    /**
     * 操作系统制造商
     */
    public String getOperatingSystemManufacturer() {
        return this.ua.getOperatingSystem().getManufacturer().getName();
    }

    /**
     * 设备类别
     */
    public String getDeviceType() {
        return this.ua.getOperatingSystem().getDeviceType().getName();
    }

    /**
     * 获取分类
     */
    public Map<String, String> getGroup() {
        // A new map is built on each call; "browserVersion" can map to null when no version was
        // found.
        Map<String, String> result = new HashMap<String, String>();
        result.put("browserVersion", this.getBrowserVersion());
        result.put("browser", this.getBrowser());
        result.put("browserType", this.getBrowserType());
        result.put("browserManufacturer", this.getBrowserManufacturer());
        result.put("browserRenderingEngine", this.getBrowserRenderingEngine());
        result.put("operatingSystem", this.getOperatingSystem());
        result.put("operatingSystemManufacturer", this.getOperatingSystemManufacturer());
        result.put("deviceType", this.getDeviceType());
        return result;
    }
}
