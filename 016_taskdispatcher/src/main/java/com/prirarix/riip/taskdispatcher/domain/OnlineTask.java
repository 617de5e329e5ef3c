/*
 * Runs the online collection pass of a task: it opens a CollectService on the task's URI, loads
 * the plugin's collect header script, logs in with the driver script, then evaluates each collect
 * item script of the plugin's template and joins their outputs. The joined text is converted into
 * collect-result.xml in the task directory, which Task.runRule later reads. Progress goes from 10
 * after login to 80 after the last item. The service is logged out whenever it was created.
 */
package com.prirarix.riip.taskdispatcher.domain;

import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.plugin.domain.CollectItem;
import com.prirarix.riip.plugin.domain.CollectTemplate;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineTask extends Task {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineTask.class);

    private URI uri;
    private CollectService collectService;

    public OnlineTask(String taskId, String pluginId, TaskOptions taskOptions, URI uri) {
        super(taskId, pluginId, taskOptions);
        this.uri = uri;
        // Only the string form returned by URIUtil.getStringWithoutAuth goes into the result; the
        // raw URI stays in the field used to connect.
        this.taskResult.setTaskTypeAdditionalInfo(URIUtil.getStringWithoutAuth(uri));
    }

    //调试信息输出流
    private RiipDebugOutputStream debugOutput = null;

    @Override
    public void collect() throws Exception {
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(this.pluginId);
        String driverScript = PluginLoader.getInstance().getDriver(this.pluginId).getScript();
        CollectTemplate collectTemplate = PluginLoader.getInstance().getCollectTemplate(this.pluginId);
        StringBuilder sb = new StringBuilder();
        CollectItem collectItem = new CollectItem();
        try {
            collectService = new CollectService(this.uri);
            //设置调试消息监听器
            if (debugOutput != null) {
                // The listener is attached only if setDebugOutput was called before collect. Each
                // received string is written to the debug stream, and a write failure is printed
                // without stopping collection.
                collectService.addStringReceviedListener(new StringReceivedListener() {
                    @Override
                    public void handle(StringReceivedEvent event) {
                        String result = event.getResult();
                        try {
                            debugOutput.write(result.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            collectService.loadHeaderScript(collectHeaderScript);
            boolean isLogined = collectService.login(driverScript);
            // A failed login aborts before any item runs, and the finally block still logs out.
            if (!isLogined) {
                throw new Exception("登录失败");
            }
            this.progress = 10;
            collectService.eval("initHostName()");
            for (int i = 0; i < collectTemplate.getCollectItems().size(); i++) {
                // Checked before each item, so an item already running finishes first.
                if (this.canceled) {
                    throw new CancellationException("取消");
                }
                collectItem = collectTemplate.getCollectItems().get(i);
                // A failing item script is logged at debug level and adds nothing, so the outer
                // handler only sees failures outside the item scripts.
                try {
                    String resultTemp = collectService.collect(collectItem.getScript());
                    sb.append(resultTemp);
                } catch (Exception e) {
                    LOGGER.debug("执行collect脚本异常", e);
                }
                // Integer division runs before scaling: with 3 items, the first gives 100/3=33 and
                // 33*0.7+10=33.1, so 33, and the last gives 100*0.7+10=80.
                int progress = (int) Math.round((i + 1) * 100 / collectTemplate.getCollectItems().size() * 0.7 + 10);
                this.progress = progress;
            }
        } catch (CancellationException ce) {
            // Rethrown unwrapped so Task.run can tell a cancellation from a failure.
            throw ce;
        } catch (Exception exp) {
            throw new Exception(exp.getMessage() + "采集项:" + collectItem.getScript(), exp);
        } finally {
            if (collectService != null) {
                System.out.println("采集服务退出");
                collectService.logout();
            }
        }
        // Reached only when collection did not throw.
        File xmlFile = new File(taskDir.getPath() + "\\collect-result.xml");
        CRTLogUtil.convert2XmlFile(sb.toString(), xmlFile);
    }

    public void setDebugOutput(RiipDebugOutputStream debugOutput) {
        this.debugOutput = debugOutput;
    }

    public RiipDebugOutputStream getDebugOutput() {
        return debugOutput;
    }
}
