/*
 * Loads FreeMarker templates by name from the workspace/template folder under the JVM working
 * directory (the user.dir property). It builds one shared Configuration on the first call and
 * reuses it for every later call.
 */
package com.prirarix.riip.report;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;

/**
 * 从项目中取模板
 * 
 */
public class FreemarkerTemplateUtil {

    /**
     * Stays null until the first getTemplate call. From then on it holds the UTF-8 file-loader
     * setup used for all lookups.
     */
    private static Configuration configuration;

    /**
     * 通过文件名获取freemarker模版
     * 
     * @param templateName
     *            - 模版名称，相对于当前工作目录下workspace\template目录的相对路径
     */
    public static Template getTemplate(String templateName) {
        try {
            // 通过Freemaker的Configuration读取相应的ftl
            if (configuration == null) {
                configuration = new Configuration();
                configuration.setDefaultEncoding("UTF-8");

                FileTemplateLoader ftl1 = new FileTemplateLoader(new File(System.getProperty("user.dir")
                        + "/workspace/template"));

                MultiTemplateLoader mtl = new MultiTemplateLoader(new TemplateLoader[] { ftl1 });
                configuration.setTemplateLoader(mtl);

            }

            freemarker.template.Template template = configuration.getTemplate(templateName);
            return template;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while loading, such as a missing template file, is printed and
            // turned into a null return rather than thrown.
            return null;
        }
    }
}
