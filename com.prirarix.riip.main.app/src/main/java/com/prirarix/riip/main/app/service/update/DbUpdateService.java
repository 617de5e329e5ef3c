/*
 * Brings the database up to the running bundle's version by running bundled SQL scripts whose
 * names carry a from and a to version, such as 1.0.0-1.1.0.sql. update selects each script whose
 * from version is at or above the stored database version and whose to version is at or below the
 * bundle version. It orders the selected scripts by from version and runs them in one transaction,
 * so a failure rolls all of them back. It returns true when nothing needs running or every script
 * succeeds, and false when execution fails.
 */
package com.prirarix.riip.main.app.service.update;

import com.prirarix.riip.main.app.Activator;
import com.prirarix.riip.main.app.dao.DbVersionDao;

import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DbUpdateService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DbUpdateService.class);
	
	@Inject
	private DbVersionDao dbVersionDao;
	
	@Inject
	private DataSource dataSource;
	
	public boolean update() {
		String appVersion = Activator.getContext().getBundle().getVersion().toString();
		LOGGER.info("当前软件的版本是：" + appVersion);
		String dbVersion = dbVersionDao.selectByPrimaryKey("app").getVersionId();
		LOGGER.info("当前数据库版本是：" + dbVersion);

		// The search is recursive, so localized copies under sql/<language>/ are found as well;
		// the set below reduces them to one file name each.
		Enumeration<URL> uriList = Activator.getContext().getBundle().findEntries("sql", "*.sql", true);
		if (uriList == null) {
			LOGGER.info("没有需要更新的sql脚本,sql目录下没有.sql文件");
			return true;
		}

		List<String> sqlFiles = new ArrayList<>();
		Set<String> sqlFileSet = new HashSet<>();

		while (uriList.hasMoreElements()) {
			URL url = uriList.nextElement();
			String path = url.getPath();
			String fromVersion = getFromVersion(path);
			String toVersion = getToVersion(path);
			// Both bounds are compared through Version.getVersionValue, so a script is chosen only
			// when it starts no earlier than the database and ends no later than the application.
			if (Version.getVersionValue(fromVersion) >= Version.getVersionValue(dbVersion)
					&& Version.getVersionValue(toVersion) <= Version.getVersionValue(appVersion)) {
				// sqlFileSet keeps each file name once, because localized copies share a name with
				// the default script.
				if (sqlFileSet.size() == 0) {
					sqlFiles.add(fromVersion + "-" + toVersion + ".sql");
					sqlFileSet.add(fromVersion + "-" + toVersion + ".sql");
				} else {
					if (!sqlFileSet.contains(fromVersion + "-" + toVersion + ".sql")) {
						sqlFiles.add(fromVersion + "-" + toVersion + ".sql");
						sqlFileSet.add(fromVersion + "-" + toVersion + ".sql");
					}
				}
			}
		}
		if (sqlFiles.size() == 0) {
			LOGGER.info("数据库不需要升级");
			return true;
		} else {
			// Sorting by from version makes each script run against the schema left by the one
			// before it.
			List<String> sortedSqlFiles = sqlFiles.stream()
					.sorted(Comparator.comparingLong(p -> Version.getVersionValue(getFromVersion(p))))
					.collect(Collectors.toList());
			LOGGER.info("数据库需要升级，脚本文件名为：\n\t" + sortedSqlFiles);

			LOGGER.info("开始升级数据库");
			Connection conn = null;
			try {
				conn = dataSource.getConnection();
				// With auto-commit off, all scripts commit together at the end or roll back
				// together in the catch.
				conn.setAutoCommit(false);
				for (String filename : sortedSqlFiles) {
					LOGGER.info("执行脚本：" + filename);
					URL url = null;
					String language = Locale.getDefault().getLanguage();
					// non-Chinese locales prefer a localized script, falling back to English, then the default
					if (!language.equals("zh")) {
						url = Activator.getContext().getBundle().getEntry("sql/" + language + "/" + filename);
						if (url == null) {
							url = Activator.getContext().getBundle().getEntry("sql/" + "en" + "/" + filename);
						}
					}
					if (url == null) {
						url = Activator.getContext().getBundle().getEntry("sql/" + filename);
					}
					LOGGER.info("最终执行的脚本的路径为：" + url);
					// H2's RunScript executes the script's statements on the shared transactional
					// connection.
					RunScript.execute(conn, new InputStreamReader(url.openStream()));
				}
				conn.commit();
				DbUtils.closeQuietly(conn);
				LOGGER.info("升级数据库成功");
			} catch (Exception exp) {
				DbUtils.rollbackAndCloseQuietly(conn);
				LOGGER.error("升级数据库失败", exp);
				return false;
			}
			return true;
		}
	}

	private String getFromVersion(String filename) {
		// Captures the three-part version before a hyphen and digits; for a path ending in
		// 1.0.0-1.1.0.sql it returns 1.0.0, and it returns an empty string when nothing matches.
		String pattern = "(\\d+\\.\\d+\\.\\d+)-\\d+";
		Pattern r = Pattern.compile(pattern, Pattern.MULTILINE);
		Matcher m = r.matcher(filename);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}

	private String getToVersion(String filename) {
		// Captures the three-part version between a hyphen and .sql; for 1.0.0-1.1.0.sql it
		// returns 1.1.0, and it returns an empty string when nothing matches.
		String pattern = "\\d+-(\\d+\\.\\d+\\.\\d+).sql";
		Pattern r = Pattern.compile(pattern, Pattern.MULTILINE);
		Matcher m = r.matcher(filename);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
}
