/*
 * Builds the demo widget's data: achieveData joins every call parameter with ", " and hands the
 * text to greet, which returns a map with a fixed title and a greeting message.
 */
package com.ai.vita.example;

import com.ai.vita.AbstractComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 示例组件，bean 名称为 vita.demo
 */
public class DemoComponent extends AbstractComponent {

    /**
     * 组装组件数据
     */
    @Override
    public Map achieveData(Object... params) throws Exception {
        // For params "Cy" and 2 the name becomes "Cy, 2"; with no params it is empty.
        return greet(StringUtils.join(params, ", "));
    }

    /**
     * 问候，供 callService 和 refreshPart 调用
     */
    public Map<String, Object> greet(String name) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("title", "Demo");
        data.put("message", "Hello, " + name);
        return data;
    }

    /**
     * 逐个问候（逗号分隔的名字），返回列表，供 refreshPart 以 keyName 调用
     */
    public List<String> greetAll(String names) {
        List<String> messages = new ArrayList<String>();
        // commons-lang split merges adjacent commas, so no empty names arise, and each name is
        // trimmed: "Di, Ed" gives two greetings.
        for (String name : StringUtils.split(names, ",")) {
            messages.add("Hello, " + name.trim());
        }
        return messages;
    }
}
