/*
 * Maps Spring MVC endpoints onto the container helpers. callService returns a component method's
 * result as the response body, refreshView and refreshPart re-render a component, and vector opens
 * an assist view. Before either view is set up, the model gets an empty gSession map only when
 * none is present, so an existing value is kept.
 */
package com.ai.vita;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class ApplicationController extends AbstractController {


    @Override
    @ResponseBody
    @RequestMapping("callService")
    public Object callService(HttpServletRequest request) throws Exception {
        return super.callService(request);
    }

    @Override
    @RequestMapping("refreshView")
    public String refreshView(HttpServletRequest request, Model m) throws Exception {
        return super.refreshView(request, m);
    }

    /**
     * refreshPart writes the fragment to the response itself, so there is no view name to resolve.
     */
    @Override
    @ResponseBody
    @RequestMapping("refreshPart")
    public void refreshPart(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.refreshPart(request, response);
    }

    @RequestMapping("vector")
    public String vector(HttpServletRequest request, Model m) throws Exception {
        return initAssist(request, m);
    }

    @Override
    protected String initAssist(HttpServletRequest request, Model m) throws Exception {
        if (!m.containsAttribute("gSession")) {
            m.addAttribute("gSession", new HashMap<>());
        }
        return super.initAssist(request, m);
    }

    @Override
    protected String initView(String compCode, String title, Object options, Model m, HttpServletRequest request) throws Exception {
        if (!m.containsAttribute("gSession")) {
            m.addAttribute("gSession", new HashMap<>());
        }
        return super.initView(compCode, title, options, m, request);
    }
}
