/*
 * Implements the Velocity line directive #widgetCreate(name[, options]). It renders the
 * "<name>-tpl" html template for the current classification and, the first time a name is seen,
 * appends that widget's js, optional ".extend" js and css inline. A map stored in the context as
 * "be" records which names have been rendered. That map is passed into each widget's own context,
 * so nested widgets share it and their assets are emitted once.
 */
package com.ai.vita.velocity.directive;

import com.ai.vita.template.TemplateLoader;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 模板组件生成器
 */
public class WidgetCreate extends Directive {

    /**
     * 获取本指令的名称的方法
     *
     * @return 返回指令名
     */
    public String getName() {
        return "widgetCreate";
    }

    /**
     * 获取本指令的类型
     *
     * @return 返回指令类型：类型包括常量 {@link DirectiveConstants.LINE} 或
     * DirectiveConstants.BLOCK
     */
    public int getType() {
        return LINE;
    }

    /**
     * 执行子方法
     *
     * @param context 内容
     * @param writer  写入器
     * @param node    节点
     * @return 布尔值
     * @throws IOException
     * @throws ResourceNotFoundException
     * @throws ParseErrorException
     * @throws MethodInvocationException
     */
    public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        // 类别
        String classification = "";
        // Classification picks the device-specific template variant and is passed on to nested
        // widgets.
        if (context.get("classification") != null) {
            classification = context.get("classification").toString();
        }
        Boolean loadResource = true;
        // 是否加载
        @SuppressWarnings("unchecked")
        Map<String, Serializable> be = (Map<String, Serializable>) context.get("be");
        // The map is created on first use and put back into the context, so later directives in
        // the same render see which widgets already ran.
        if (be == null) {
            be = new HashMap<String, Serializable>();
            context.put("be", be);
        }
        int paramsNumber = node.jjtGetNumChildren();
        Serializable options;
        String name, template;
        // With no arguments, the error text itself is rendered in place of a template.
        if (paramsNumber == 0) {
            name = "";
            options = null;
            template = "没有指定模版名称！";
        } else {
            // A second argument is evaluated and handed to the widget template as $options.
            if (paramsNumber >= 2) {
                options = (Serializable) node.jjtGetChild(1).value(context);
            } else {
                options = null;
            }
            // The first argument must evaluate to a String, or the cast fails.
            name = (String) node.jjtGetChild(0).value(context);
            String templateName = name + "-tpl";
            // 参数（模版名称、扩展名、类别名称）
            template = TemplateLoader.getTemplate(templateName, "html", classification);
            if (template == null) {
                template = "没有找到指定模版（" + templateName + "），请确认模版路径！";
            }
            // A repeated name still renders its html, but its js and css are skipped.
            if (be.get(name) != null) {
                loadResource = false;
            } else {
                be.put(name, true);
            }
        }
        // 渲染
        VelocityContext ctx = new VelocityContext();
        ctx.put("options", options);
        ctx.put("classification", classification);
        ctx.put("be", be);
        ctx.put("version", context.get("version"));
        // The template text is parsed as Velocity, so it can contain further #widgetCreate calls,
        // which share the same be map.
        rsvc.evaluate(ctx, writer, "", template);
        // 装载 js、css 资源
        if (loadResource && name != null && !"".equals(name)) {
            // Script and style lookups pass no classification, so they use the plain name, such as
            // "button.js" or "button.min.js".
            if (TemplateLoader.containTemplate(name, "js")) {
                String startScript = "script";
                // An optional scriptType property adds a type attribute to the opening script tag.
                String scriptType = TemplateLoader.getProperties("scriptType");
                if (scriptType != null) {
                    startScript += " type='" + scriptType + "'";
                }
                // The script body goes through evaluate as well, so any Velocity syntax inside the
                // js is interpreted.
                rsvc.evaluate(ctx, writer, "", "<" + startScript + ">" + TemplateLoader.getTemplate(name, "js") + "</script>");
                if (TemplateLoader.containTemplate(name + ".extend", "js")) {
                    rsvc.evaluate(ctx, writer, "", "<" + startScript + ">" + TemplateLoader.getTemplate(name + ".extend", "js") + "</script>");
                }
            }
            if (TemplateLoader.containTemplate(name, "css")) {
                rsvc.evaluate(ctx, writer, "", "<style>" + TemplateLoader.getTemplate(name, "css") + "</style>");
            }
        }
        return true;
    }
}
