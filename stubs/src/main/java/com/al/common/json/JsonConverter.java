package com.al.common.json;

import java.io.IOException;
import java.text.SimpleDateFormat;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 替身：厂商 com.al.common 包中的 JSON 转换器，仓库中没有提供，
 * 这里只保留 vita 用到的成员，转换交给 Jackson 的 ObjectMapper。
 */
public class JsonConverter {

    private final ObjectMapper mapper = new ObjectMapper();

    private JsonConverter(String dateFormat) {
        mapper.setDateFormat(new SimpleDateFormat(dateFormat));
    }

    /**
     * 创建使用指定日期格式的转换器
     */
    public static JsonConverter buildNormalConverter(String dateFormat) {
        return new JsonConverter(dateFormat);
    }

    /**
     * JSON 字符串转为对象，空字符串返回 null
     */
    public <T> T toBean(String json, Class<T> type) throws IOException {
        if (json == null || "".equals(json)) {
            return null;
        }
        return mapper.readValue(json, type);
    }

    /**
     * 对象转为 JSON 字符串
     */
    public String toJson(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }
}
