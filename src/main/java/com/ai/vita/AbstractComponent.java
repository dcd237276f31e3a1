/*
 * Renders a component's Velocity HTML template into one string, optionally followed by its script
 * and style templates, and finds other components as Spring beans so their public methods can be
 * called by name through reflection. invokeMethod and achieveData first resolve a bean through
 * getComponent, then dispatch reflectively. createWidget gets template text from TemplateLoader
 * and evaluates it with the velocityConfigurer engine, with the supplied data exposed as options.
 */
package com.ai.vita;

import com.ai.vita.template.TemplateLoader;
import com.al.common.Constant;
import com.al.common.json.JsonConverter;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SpringContextHolder;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

public abstract class AbstractComponent implements IComponent {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractComponent.class);
    protected JsonConverter jsonConverter = JsonConverter.buildNormalConverter(Constant.DateFormat.DATETIME);

    private String version;

    protected String getVersion(){
        return version;
    }

    /**
     * The version is fixed once per instance from the minute of construction as a 12-digit
     * yyyyMMddHHmm value, and subclasses pass it to views.
     */
    public AbstractComponent(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        version = sdf.format(date);
    }

    /**
     * Components are registered under "vita." plus the name, so "grid" is looked up as
     * "vita.grid". A missing bean gives null rather than an exception, with only a debug log.
     */
    protected IComponent getComponent(String name){
        String beanId = "vita."+name;
        IComponent re = null;
        if (SpringContextHolder.containsBean(beanId)) {
            re = (IComponent) SpringContextHolder.getBean(beanId);
        }else if (logger.isDebugEnabled()){
            logger.debug("未找到名为{}的组件对象！",name);
        }
        return re;
    }

    protected Object invokeMethod(Object owner, String methodName, Object[] args) throws
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class ownerClass = owner.getClass();
        // Parameter types are the runtime classes of the arguments, so getMethod only matches a
        // public method whose declared types are exactly those classes. A parameter declared as a
        // supertype, an interface or a primitive is not matched, and a null argument throws
        // NullPointerException here.
        Class[] argsClass = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            argsClass[i] = args[i].getClass();
        }
        Method method = ownerClass.getMethod(methodName, argsClass);
        // 只调用组件自身的方法，不调用 Object 等非组件类的方法
        if (!IComponent.class.isAssignableFrom(method.getDeclaringClass())) {
            throw new NoSuchMethodException(methodName);
        }
        return method.invoke(owner, args);
    }

    protected Object invokeMethod(String widgetName, String methodName, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object re = null;
        IComponent comp = getComponent(widgetName);
        if (comp != null) {
            re = invokeMethod(comp, methodName, args);
        }
        return re;
    }

    /**
     * The varargs are wrapped as one Object[] element, so the lookup is for achieveData(Object[]),
     * the erased form of the varargs method in IComponent. Passing args directly would look for
     * one parameter per argument.
     */
    @SuppressWarnings("rawtypes")
    protected Map achieveData(String widgetName,Object... args)throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{

        Map options = null;
        IComponent comp = getComponent(widgetName);
        if (comp != null) {
            options = (Map) invokeMethod(comp, "achieveData", new Object[]{args});
        }
        return options;
    }

    /**
     * 工具方法，用以把组件（或组件组）生成HTML源码
     * 
     * @param params 依次为组件名称、组件数据、是否附带js/css资源、分类
     */
    public String createWidget(Object... params) {

        String widgetName = "";
        String templateName = "";
        Map options = new HashMap();
        Boolean needResource = false;
        String classification = null;
        // Parameters are read by position, and a value of the wrong type at a position is ignored.
        // That leaves the default: an empty name, empty options, no resources or no
        // classification.
        for(int i=0;i<params.length;i++){
        	Object obj=params[i];
        	switch (i) {
        	case 0:
        		if(obj instanceof String){
        			widgetName=(String) obj;
        			templateName = widgetName+"-tpl";
        		}
        		break;
        	case 1:
        		if(obj instanceof Map){
        			options=(Map) obj;
        		}
        		break;
        	case 2:
        		if(obj instanceof Boolean){
        			needResource=(Boolean) obj;
        		}
        		break;
        	case 3:
        		if(obj instanceof String){
        			classification = (String) obj;
        		}
        	}
        }
        if("".equals(widgetName)){
        	return null;
        }
        // The template name is the widget name plus "-tpl", so "grid" needs grid-tpl.html in the
        // given classification. Null is returned when it is absent.
        if (TemplateLoader.containTemplate(templateName, "html",classification)) {
            VelocityConfigurer vc = (VelocityConfigurer) SpringContextHolder.getBean("velocityConfigurer");
            VelocityContext ctx = new VelocityContext();
            StringWriter writer = new StringWriter();
            ctx.put("options", JSONObject.fromObject(options));
            String resources = TemplateLoader.getTemplate(templateName, "html",classification);
            // Output order is the HTML, then the script, then the ".extend" script, then the
            // style, all evaluated with the same context.
            vc.getVelocityEngine().evaluate(ctx, writer, "", resources);
            if(needResource){
            	if (TemplateLoader.containTemplate(widgetName, "js")) {
            		String startScript = "script";
            		// If a scriptType property is set, say to T, the opening tag becomes <script
            		// type='T'>. The extension script is only looked up when the base script
            		// exists.
            		String scriptType = TemplateLoader.getProperties("scriptType");
            		if(scriptType!=null){
            			startScript += " type='"+scriptType+"'";
            		}
            		vc.getVelocityEngine().evaluate(ctx, writer, "", "<"+startScript+">"+TemplateLoader.getTemplate(widgetName, "js")+"</script>");
            		if (TemplateLoader.containTemplate(widgetName + ".extend", "js")) {
            			vc.getVelocityEngine().evaluate(ctx, writer, "", "<"+startScript+">"+TemplateLoader.getTemplate(widgetName + ".extend", "js")+"</script>");
            		}
            	}
            	if (TemplateLoader.containTemplate(widgetName, "css")) {
            		vc.getVelocityEngine().evaluate(ctx, writer, "", "<style>"+TemplateLoader.getTemplate(widgetName, "css")+"</style>");
            	} 
            }
            return writer.toString();
        }
        return null;
    }
}
