/*
 * Runs a rule script against one test case and reports whether the rule's result type equals the
 * expected value. A RuleService is built from the test case's recorded command outputs, keyed by
 * command text, with the project's rule header script loaded.
 */
package com.prirarix.riip.plugin.tool.service;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.riip.core.scriptcontext.ConsoleLogOutputListener;
import com.prirarix.riip.core.service.RuleService;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.domain.testcase.TestCase;
import com.prirarix.riip.plugin.domain.testcase.TestResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TestManager {
	private File projectDir;
	private RuleService ruleService;
	private TestCase testCase;

	public TestManager(File projectDir, TestCase testCase) throws IOException {
		this.projectDir = projectDir;
		this.testCase = testCase;

		Map<String, String> commandResultMap = new HashMap<>();
		// If two recorded results share the same command text, the later one replaces the earlier
		// in the map.
		testCase.getCommandResults().forEach(e -> commandResultMap.put(e.getCommandText(), e.getResultText()));
		ruleService = new RuleService(commandResultMap);

		// The header is read as UTF-8 and loaded before any test runs, so a missing file makes the
		// constructor throw IOException.
		String ruleHeaderScript = Files.toString(new File(projectDir + "/src/headers/rule-header.js"), Charsets.UTF_8);
		ruleService.loadHeaderScript(ruleHeaderScript);
	}

	public TestResult test(String ruleScript) throws Exception {
		RuleResultType actualValue = ruleService.run(ruleScript);
		// The test passes only when the actual result is the same enum constant as the expected
		// value.
		boolean isPassed = testCase.getExpectedValue() == actualValue;
		return new TestResult(actualValue, isPassed);
	}

	public void addConsoleLogOutputListener(ConsoleLogOutputListener listener) {
		ruleService.addConsoleLogOutputListener(listener);
	}
}
