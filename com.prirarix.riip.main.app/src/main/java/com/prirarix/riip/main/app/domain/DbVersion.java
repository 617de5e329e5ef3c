/*
 * Plain holder for one row of the version table: each getter returns exactly what its setter
 * stored, with no checks, defaults or conversion.
 */
package com.prirarix.riip.main.app.domain;

import java.util.Date;

/**
 * 数据库版本（表db_version），moduleId为'app'的行记录当前数据库版本
 */
public class DbVersion {

    private String moduleId;
    /**
     * The version is kept as text; nothing here parses it or enforces a format.
     */
    private String versionId;
    private Date modifiedDate;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
