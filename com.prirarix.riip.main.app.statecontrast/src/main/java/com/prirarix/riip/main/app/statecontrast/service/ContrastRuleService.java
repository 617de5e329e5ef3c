/*
 * Runs JavaScript rule scripts that compare two command-result maps and turns the number the
 * script's run function returns into a RuleResultType. The constructor builds one engine, exposes
 * both maps and a Console under fixed names, then evaluates the common header script, so every
 * later run call shares that scope and the header's definitions.
 */
package com.prirarix.riip.main.app.statecontrast.service;

import com.prirarix.riip.core.scriptcontext.Console;
import com.prirarix.riip.core.scriptcontext.ConsoleLogOutputListener;
import com.prirarix.riip.core.utils.CommonHeaderUtil;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContrastRuleService {

    private ScriptEngine engine;
    private static final Logger LOGGER = LoggerFactory.getLogger(ContrastRuleService.class);

    private Console console;

    public ContrastRuleService(Map<String, String> commandResultMap1, Map<String, String> commandResultMap2) {
        console = new Console();
        ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName("javascript");
        final Bindings bind = engine.createBindings();
        engine.setBindings(bind, ScriptContext.ENGINE_SCOPE);
        bind.put("commandResultMap1", commandResultMap1);
        bind.put("$", commandResultMap1);
        bind.put("commandResultMap2", commandResultMap2);
        bind.put("$", commandResultMap2);
        bind.put("console", console);
        loadHeaderScript(CommonHeaderUtil.getCommomHeader());
    }

    public void loadHeaderScript(String headerScript) {
        try {
            engine.eval(headerScript);
        } catch (Exception e) {
            // 头脚本加载失败时忽略
        }
    }

    public RuleResultType run(String script) throws Exception {
        try {
            // Scripts are evaluated into the same engine, so functions from earlier calls stay
            // defined; each script must define run, or invokeFunction fails.
            engine.eval(script);
            Invocable invocable = (Invocable) engine;
            // The result must be a boxed Integer; any other type makes this cast throw and sends
            // control to the catch.
            int value = (int) invocable.invokeFunction("run");
            return RuleResultType.get(value);
        } catch (Exception exp) {
            // The message goes to the Console first so its listeners see the failure, then the
            // exception is rethrown unchanged.
            console.error(exp.getMessage());
            throw exp;
        }
    }

    public void addConsoleLogOutputListener(ConsoleLogOutputListener listener) {
        console.addConsoleLogOutputListener(listener);
    }
}
