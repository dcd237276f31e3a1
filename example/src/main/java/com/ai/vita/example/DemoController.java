/*
 * Serves the demo page: the name, "world" when absent, goes to the demo component's achieveData,
 * and that map becomes the options initView renders under the page title "vita demo".
 */
package com.ai.vita.example;

import com.ai.vita.ApplicationController;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 示例控制器：由它把 vita 的容器服务映射到 Spring MVC
 */
@Controller
public class DemoController extends ApplicationController {

    /**
     * 示例页面，用 demo 组件的数据渲染
     */
    @RequestMapping("demo")
    public String demo(@RequestParam(defaultValue = "world") String name, Model m, HttpServletRequest request) throws Exception {
        Map options = achieveData("demo", name);
        return initView("demo", "vita demo", options, m, request);
    }
}
