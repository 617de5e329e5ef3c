/*
 * Drives the inspection engine end to end, using a plug-in and log files built at run time in a
 * temporary folder, then checks the device-dialogue reader against in-memory text. The first test
 * zips a plug-in and reloads the plug-in loader from it. It starts the dispatcher singleton and
 * fills a FILE task package with four offline tasks whose logs differ only in the splitter line
 * and the CPU figure. It then waits on the shared event bus for that package's end event and
 * checks each task's state and the rule-result.xml and task-result.xml files in its task
 * directory. The second test feeds fixed device text to the reader and checks where each end
 * string stops it.
 */
package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.core.io.RiipInputStreamReader;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.domain.OfflineTask;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Offline inspection (job 5) through the inspection engine: log files in the CRTLogUtil format become OfflineTasks of
 * a FILE task package; the dispatcher collects, runs the plug-in's rules on its rule pool and writes the results.
 */
public class EngineTest {

    /**
     * The same id names the .plug file, fills the id in plugin-info.xml, goes into the mark line
     * of every log and is given to every OfflineTask, so the logs and tasks resolve to the plug-in
     * written here.
     */
    private static final String PLUGIN_ID = "prirarix_ENGINE_TEST";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so plug-ins and logs from
     * one run do not leak into the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void offlineInspectionScoresLogFiles() throws Exception {
        File pluginsDir = tmp.newFolder("plugins");
        writePlugin(new File(pluginsDir, PLUGIN_ID + "_v1.plug"));
        // The plug-in is loaded from the new folder before the dispatcher starts and before any
        // package is added.
        PluginLoader.getInstance().reload(pluginsDir, tmp.newFolder("collect-script"));
        TaskDispatcher.getInstance().start();

        TaskPackage taskPackage = new TaskPackage(TaskPackageType.FILE);
        // CPU 95.0 reaches the rule's 80 threshold, so R001 should give PROBLEM.
        OfflineTask busy = offlineTask(taskPackage, "1", log("splitter:!---cmd", "95.0"));
        OfflineTask idle = offlineTask(taskPackage, "2", log("splitter:!---cmd", "5.0"));
        // An empty splitter argument leaves a bare "SW1#!" second line, which the engine is
        // expected to abort on.
        OfflineTask noSplitter = offlineTask(taskPackage, "3", log("", "5.0"));
        OfflineTask canceled = offlineTask(taskPackage, "4", log("splitter:!---cmd", "5.0"));
        // Cancelled while the package is still unsubmitted, so the task never runs.
        canceled.cancel();
        CountDownLatch packageEnd = new CountDownLatch(1);
        // The subscriber is registered before the package is added, because the end event could
        // otherwise fire before anyone listens and the latch would never count down.
        EventBusUtil.getEventBus().register(new Object() {
            @Subscribe
            public void handle(TaskPackageEndEvent event) {
                // The event bus is shared, so only the end event for this package's id releases
                // the latch.
                if (event.getTaskPackageId().equals(taskPackage.getTaskPackageId())) {
                    packageEnd.countDown();
                }
            }
        });
        TaskDispatcher.getInstance().addTaskPackage(taskPackage);
        // await returns false after 60 seconds without the event, which fails the test instead of
        // hanging it.
        assertTrue("task package did not end", packageEnd.await(60, TimeUnit.SECONDS));

        assertEquals(TaskState.COMPLETED, busy.getState());
        RuleResultSummary busyRules = RuleResultSummary.fromXmlFile(new File(busy.getTaskDir(), "rule-result.xml"));
        // The score is 100 minus R001's problem deduction of 15, which gives 85.
        assertEquals(85, busyRules.getScore());
        assertEquals(1, busyRules.getProblemItemsCount());
        RuleResult cpu = busyRules.getResultItems().get(0);
        assertEquals("R001", cpu.getRuleId());
        assertEquals(RuleResultType.PROBLEM, cpu.getRuleResultType());
        assertEquals("CPU过高", cpu.getDescription());
        assertEquals(15, cpu.getScoreDeduction());
        // task-result.xml is read through waitFor, while rule-result.xml above is read at once.
        TaskResult busyResult = TaskResult.fromXmlFile(waitFor(new File(busy.getTaskDir(), "task-result.xml")));
        // The serial number comes from the driver script's getDeviceInfoOffline parsing the "show
        // version" block of the log.
        assertEquals("G1M40EH003397", busyResult.getSerialNumber());
        assertEquals(85, busyResult.getRuleResultScore());
        assertEquals(1, busyResult.getTaskErrorList().size()); // R002 fails and counts as OK

        assertEquals(TaskState.COMPLETED, idle.getState());
        // CPU 5.0 is below both thresholds, so R001 returns OK and nothing is deducted.
        assertEquals(100, RuleResultSummary.fromXmlFile(new File(idle.getTaskDir(), "rule-result.xml")).getScore());

        assertEquals(TaskState.ABORTED, noSplitter.getState());
        assertTrue(noSplitter.getAbortReason().contains("log中找不到splitter"));
        TaskResult abortedResult = TaskResult.fromXmlFile(waitFor(new File(noSplitter.getTaskDir(), "task-result.xml")));
        assertEquals(TaskState.ABORTED.getText(), abortedResult.getTaskEndState());
        // The text written to the file maps back to the same enum constant through TaskState.get.
        assertEquals(TaskState.ABORTED, TaskState.get(abortedResult.getTaskEndState()));

        // canceled before it ran: CANCELED, not ABORTED
        assertEquals(TaskState.CANCELED, canceled.getState());
    }

    /**
     * The end strings of the device dialogue as their callers write them: regular expressions (ConfigTask's show run,
     * the upgrade templates) end at the prompt or answer; prompts and answers with ( ) [ ] * match as written.
     */
    @Test
    public void endStringsMatchAsTheCallersWriteThem() throws Exception {
        // The regex must skip the "end" line and the blank line and stop only at the final "SW1#"
        // prompt, keeping the echoed command at the start.
        String showRun = reader("show run\r\nhostname SW1\r\ninterface GigabitEthernet 0/1\r\nend\r\n\r\nSW1#").readUntil(".*#$", 2);
        assertTrue(showRun, showRun.startsWith("show run") && showRun.endsWith("SW1#"));
        // The reader stops at the first "." of the progress dots, so only the prefix before them
        // is checked.
        assertTrue(reader("Copy to flash:....!").readUntil("\\.|\\!|Begin to upgrade", 2).startsWith("Copy to flash:"));
        // Written as a regex, the parentheses would form a group and miss the literal prompt, so
        // this expects the prompt to be matched as written.
        assertEquals("SW1(config)#", reader("SW1(config)#").readUntil("SW1(config)#", 2));
        // As asserted, getIndex is 1-based: the second end string matched, so it returns 2.
        assertEquals(2, reader("Upgrade info [OK]").readUntilStrs(new String[] { "Upgrade processing", "Upgrade info [OK]" }, 2).getIndex());
        // The first string, full of asterisks, matches as written, so the index is 1.
        assertEquals(1, reader("%******* 100%").readUntilStrs(new String[] { "%*******", "mcu upgrade success" }, 2).getIndex());
    }

    /**
     * Replays the text as UTF-8 bytes from memory, so the reader runs without a device connection.
     */
    private static RiipInputStreamReader reader(String deviceText) {
        return new RiipInputStreamReader(new ByteArrayInputStream(deviceText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Each task gets its own log file named after its id. The task is added to the package here,
     * before the package is handed to the dispatcher.
     */
    private OfflineTask offlineTask(TaskPackage taskPackage, String taskId, String logText) throws Exception {
        File logFile = tmp.newFile(taskId + ".log");
        Files.write(logFile.toPath(), logText.getBytes(StandardCharsets.UTF_8));
        TaskOptions options = new TaskOptions();
        options.setCustomerName("测试客户");
        options.setUserName("tester");
        OfflineTask task = new OfflineTask(taskId, PLUGIN_ID, options, logFile);
        taskPackage.addTask(task);
        return task;
    }

    /** a SecureCRT log as the exported collect script writes it (plugin-format.md §4) */
    private static String log(String splitterLine, String cpu) {
        // The "!---cmd" lines announce which command the following output belongs to. The driver
        // and the rules look up "show version" and "show cpu" under those names.
        return "SW1#!---mark _pluginId_:" + PLUGIN_ID + "\r\n"
                + "SW1#!" + splitterLine + "\r\n"
                + "SW1#!---cmd show version\r\n"
                + "SW1#show version\r\n"
                + "System software version : S29_RGOS 11.4(1)B12P8\r\n"
                + "System serial number    : G1M40EH003397\r\n"
                + "SW1#!---cmd show cpu\r\n"
                + "SW1#show cpu\r\n"
                + "CPU utilization in five minutes: " + cpu + "%\r\n"
                + "SW1#\r\n";
    }

    /** the task writes task-result.xml right after it posts its end event */
    private static File waitFor(File file) throws InterruptedException {
        // Polls at most 50 times at 100 ms, about 5 seconds. The file is returned even if it never
        // appears, so a missing file fails in fromXmlFile.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return file;
    }

    private static void writePlugin(File plug) throws Exception {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // The Java escapes "\\\\s" become "\\s" in the script's string literal and "\s" in the
        // RegExp, so _v takes whatever follows "key :" on that line. A missing key gives ''.
        String driverScript = "function _v(t, k) { var m = new RegExp(k + '\\\\s*:\\\\s*(.*)').exec(t); return m ? m[1] : ''; }\n"
                + "function getDeviceInfoOffline() { var t = String(commandResultMap.get('show version'));\n"
                + "  return { name: 'SW1', model: '', hardWareVersion: '', softWareVersion: _v(t, 'System software version'),"
                + " serialNumber: _v(t, 'System serial number'), type: 1, vendorId: 'prirarix' }; }";
        // A percentage of 80 or more gives PROBLEM, 50 up to 80 gives RISK, and anything else
        // gives OK. For example, 95 gives PROBLEM and 5 gives OK.
        String cpuRule = "function run() { var m = /five minutes:\\s*([\\d.]+)%/.exec(out('show cpu'));"
                + " var c = parseFloat(m[1]); return c >= 80 ? PROBLEM : (c >= 50 ? RISK : OK); }";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plug))) {
            entry(zip, "plugin-info.xml", head + "<plugin><id>" + PLUGIN_ID + "</id><version>1</version><name>ENGINE-TEST</name>"
                    + "<supportedVendor>prirarix</supportedVendor><supportedDeviceType>1</supportedDeviceType>"
                    + "<supportedDevices/><i18nObjects/></plugin>");
            entry(zip, "driver.xml", head + "<driver><id>prirarix_ENGINE_TEST_DRIVER</id><supportedVendor>prirarix</supportedVendor>"
                    + "<priority>1</priority><script><![CDATA[" + driverScript + "]]></script></driver>");
            entry(zip, "collect-template.xml", head + "<collectTemplate><collectItems/></collectTemplate>");
            // R002 reads "show fan", which no log contains, straight from commandResultMap,
            // without the null handling that out() in the rule header gives.
            entry(zip, "rule-template.xml", head + "<ruleTemplate><rules>"
                    + rule("R001", cpuRule, "CPU过高", 15)
                    + rule("R002", "function run() { return commandResultMap.get('show fan').length; }", "风扇", 10)
                    + "</rules></ruleTemplate>");
            entry(zip, "headers/collect-header.js", "");
            // The header defines the result constants and out(), which turns a missing command
            // into an empty string. The rule scripts depend on both.
            entry(zip, "headers/rule-header.js", "var OK = 1, RISK = 2, PROBLEM = 3, TO_BE_CONFIRMED = 4;\n"
                    + "function out(cmd) { var v = commandResultMap.get(cmd); return v == null ? '' : String(v); }");
            entry(zip, "collect.js", "");
        }
    }

    /**
     * The risk treatment always deducts 5 and describes itself as the problem text plus "偏高". Only
     * the problem deduction comes from the caller.
     */
    private static String rule(String id, String script, String problem, int deduction) {
        return "<rule><id>" + id + "</id><name>" + id + "</name><ruleType>3</ruleType><state>1</state>"
                + "<script><![CDATA[" + script + "]]></script>"
                + "<riskResultTreatment><description>" + problem + "偏高</description><suggestion>检查</suggestion>"
                + "<scoreDeduction>5</scoreDeduction></riskResultTreatment>"
                + "<problemResultTreatment><description>" + problem + "</description><suggestion>排查</suggestion>"
                + "<scoreDeduction>" + deduction + "</scoreDeduction></problemResultTreatment></rule>";
    }

    /**
     * Each entry is closed before the next putNextEntry, so every file's bytes stay inside its own
     * zip entry.
     */
    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
