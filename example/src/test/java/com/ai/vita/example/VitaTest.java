/*
 * Integration tests that start the example web application from its servlet XML and drive it
 * through MockMvc, the Velocity engine and the component beans. Each test checks one container
 * feature: page rendering with widget resources emitted once, the widgetCreate macro,
 * createWidget, the callService, refreshView, refreshPart and vector endpoints, user-agent based
 * mobile templates, and the template loader's filtering, minifying and real-time reloading.
 * Because TemplateLoader is queried through static methods, the last test points a separate loader
 * at its own context and afterwards hands the web context back to the application's loader.
 */
package com.ai.vita.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.ai.vita.AbstractComponent;
import com.ai.vita.template.TemplateLoader;
import com.ai.vita.utils.UserAgent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

/**
 * Both paths are relative to the working directory, so the tests must run from the example module
 * root.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/vita-servlet.xml")
public class VitaTest {

    /**
     * A Safari-on-iPhone user agent; the mobile test expects it classed as a Mobile device and
     * served the mobile templates.
     */
    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) "
            + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/14.0 Mobile/15E148 Safari/604.1";

    @Autowired
    private WebApplicationContext wac;

    private MockMvc mvc;

    @Before
    public void setUp() {
        // A fresh MockMvc per test over the web application context that the Spring test runner
        // caches between tests.
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
    }

    /**
     * Performs the request, fails unless the status is 200, and returns the body as text.
     */
    private String body(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * Pattern.quote makes part literal, and the limit -1 keeps trailing empty pieces: "xA" split
     * on "A" gives two pieces, one occurrence, where the default limit would give zero.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void demoPageRendersWidgetThenItsScriptAndStyleOnce() throws Exception {
        String html = body(get("/demo").param("name", "Ann"));
        // The widget must follow the page title and precede its script, and script and style must
        // each appear exactly once.
        int widget = html.indexOf("<p class=\"message\">Hello, Ann</p>");
        assertTrue(html, widget > html.indexOf("<title>vita demo</title>"));
        assertTrue(html, html.indexOf("<script type='text/javascript'>function demoGreet") > widget);
        assertEquals(1, count(html, "function demoGreet"));
        assertEquals(1, count(html, "<style>.demo .message"));
    }

    @Test
    public void widgetCreateLoadsResourcesOncePerPageAndReportsMissingTemplates() throws Exception {
        VelocityConfigurer vc = (VelocityConfigurer) wac.getBean("velocityConfigurer");
        VelocityContext ctx = new VelocityContext();
        ctx.put("o", Collections.singletonMap("message", "Hi"));
        StringWriter writer = new StringWriter();
        // The demo widget is created twice yet its script must appear once; an unknown template
        // and a missing name each render a message instead of failing.
        vc.getVelocityEngine().evaluate(ctx, writer, "",
                "#widgetCreate(\"demo\", $o)#widgetCreate(\"demo\", $o)#widgetCreate(\"none\")#widgetCreate()");
        String html = writer.toString();
        assertEquals(2, count(html, "<p class=\"message\">Hi</p>"));
        assertEquals(1, count(html, "function demoGreet"));
        assertTrue(html, html.contains("没有找到指定模版（none-tpl）"));
        assertTrue(html, html.contains("没有指定模版名称！"));
    }

    @Test
    public void createWidgetBuildsHtmlWithResources() {
        AbstractComponent demo = (AbstractComponent) wac.getBean("vita.demo");
        // With true the widget carries its script and style, with false no script, and an empty
        // name gives null.
        String html = demo.createWidget("demo", Collections.singletonMap("message", "Hi"), true);
        assertTrue(html, html.startsWith("<div class=\"demo\">"));
        assertTrue(html, html.contains("<p class=\"message\">Hi</p>"));
        assertTrue(html, html.contains("<script type='text/javascript'>function demoGreet"));
        assertTrue(html, html.contains("<style>.demo .message"));
        assertFalse(demo.createWidget("demo", null, false).contains("<script"));
        assertNull(demo.createWidget(""));
    }

    @Test
    public void callServiceAnswersTheMethodResultAsJson() throws Exception {
        // params is a JSON array of arguments for the named method, and the reply must equal
        // greet's map read back from JSON.
        String json = body(get("/callService").param("widgetName", "demo").param("methodName", "greet")
                .param("params", "[\"Bob\"]"));
        assertEquals(new DemoComponent().greet("Bob"), new ObjectMapper().readValue(json, Map.class));
        // fail throws an AssertionError, which this catch of Exception does not swallow, so a
        // successful call of the inherited getClass still fails the test; the exception MockMvc
        // throws carries the NoSuchMethodException as its cause.
        try {
            mvc.perform(get("/callService").param("widgetName", "demo").param("methodName", "getClass")
                    .param("params", "[]"));
            fail("only the component's own methods may be called");
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }

    @Test
    public void refreshViewRendersTemplateWithAchievedData() throws Exception {
        // "Cy" and 2 reach achieveData, which joins them into "Cy, 2"; the view name gives the
        // template path widget/demo/demo-tpl.
        String html = mvc.perform(get("/refreshView").param("widgetName", "demo").param("params", "[\"Cy\",2]"))
                .andExpect(view().name("widget/demo/demo-tpl"))
                .andReturn().getResponse().getContentAsString();
        assertTrue(html, html.contains("<p class=\"message\">Hello, Cy, 2</p>"));
    }

    @Test
    public void mobileUserAgentGetsMobileTemplates() throws Exception {
        // With the iPhone agent both refreshView and the demo page use the mobile template, which
        // adds " (mobile)"; a crawler string is then checked to yield no browserVersion.
        String view = body(get("/refreshView").param("widgetName", "demo").param("params", "[\"Cy\"]")
                .header("User-Agent", IPHONE));
        assertTrue(view, view.contains("<p class=\"message\">Hello, Cy (mobile)</p>"));
        String page = body(get("/demo").param("name", "Ann").header("User-Agent", IPHONE));
        assertTrue(page, page.contains("<p class=\"message\">Hello, Ann (mobile)</p>"));
        Map<String, String> group = UserAgent.parse(IPHONE).getGroup();
        assertEquals("Mobile", group.get("deviceType"));
        assertTrue(group.get("operatingSystem"), group.get("operatingSystem").contains("iPhone"));
        assertNull(UserAgent.parse("Googlebot/2.1 (+http://www.google.com/bot.html)").getGroup().get("browserVersion"));
    }

    @Test
    public void refreshPartRendersOnlyTheSelectedElement() throws Exception {
        // The selector picks the .message element from the rendered widget, so only that element
        // comes back.
        String html = body(get("/refreshPart").param("widgetName", "demo").param("methodName", "greet")
                .param("params", "[\"Di\"]").param("selector", ".message"));
        assertEquals("<p class=\"message\">Hello, Di</p>", html);
        try {
            // greetAll returns a List, not a Map, so without keyName the request must fail with a
            // message naming keyName.
            mvc.perform(get("/refreshPart").param("widgetName", "demo").param("methodName", "greetAll")
                    .param("params", "[\"Di,Ed\"]").param("selector", ".message"));
            fail("data that is no Map needs keyName");
        } catch (Exception e) {
            assertTrue(e.getCause().getMessage().contains("没有指定keyName"));
        }
    }

    @Test
    public void vectorWritesEscapedAppointAndParamsIntoTheAssistPage() throws Exception {
        String html = mvc.perform(get("/vector").param("assist", "demo").param("appoint", "a\"b</script>")
                .param("x", "1"))
                .andExpect(view().name("vita/container/assistContainer"))
                .andReturn().getResponse().getContentAsString();
        // The appoint value must be written as a JavaScript string with the quote
        // backslash-escaped and the closing tag as <\/script>, and the other request parameters as
        // a JSON object.
        assertTrue(html, html.contains("var demoAssist = {appointedNode : \"a\\\"b<\\/script>\","));
        assertTrue(html, html.contains("var params = {\"x\":\"1\"};"));
    }

    @Test
    public void templateLoaderFiltersMinifiesAndReloadsInRealTime() throws Exception {
        // The files go under target/classes so the loader finds them below the rules resource
        // path.
        File dir = new File("target/classes/rules");
        dir.mkdirs();
        File live = new File(dir, "rule-tpl.min.html");
        Files.write(live.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "rule-tpl.html").toPath(), "full".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "rule.min.js").toPath(), "var rule;".getBytes(StandardCharsets.UTF_8));
        // Configured with filter html, minified and real-time on, the loader must serve rule-tpl
        // from the .min.html file, leave out the js file and re-read a changed file.
        TemplateLoader loader = new TemplateLoader();
        loader.setResourcePaths(new String[] {"rules"});
        loader.setFilter("html");
        loader.setMinified(true);
        loader.setRealTime(true);
        StaticApplicationContext ctx = new StaticApplicationContext();
        ctx.getBeanFactory().registerSingleton("templateLoader", loader);
        // The loader gets its own context holding just itself under the name templateLoader, and
        // init is called by hand since no container runs it here.
        loader.setApplicationContext(ctx);
        try {
            loader.init();
            assertEquals("first", TemplateLoader.getTemplate("rule-tpl", "html"));
            assertFalse(TemplateLoader.containTemplate("rule", "js"));
            Files.write(live.toPath(), "second".getBytes(StandardCharsets.UTF_8));
            // The timestamp is moved ten seconds ahead because file times can be coarse, so the
            // rewrite alone might not change it.
            live.setLastModified(live.lastModified() + 10000);
            assertEquals("second", TemplateLoader.getTemplate("rule-tpl", "html"));
        } finally {
            ((TemplateLoader) wac.getBean("templateLoader")).setApplicationContext(wac);
        }
    }
}
