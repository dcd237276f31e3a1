package org.springframework.context;

/**
 * 替身：厂商放在 Spring 包名下的上下文持有者（不属于 Spring），仓库中没有提供，
 * 这里只保留 vita 用到的成员。需要在 Spring 配置中声明为 bean。
 */
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * 是否包含指定名称的 bean
     */
    public static boolean containsBean(String name) {
        return applicationContext.containsBean(name);
    }

    /**
     * 获取指定名称的 bean
     */
    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
