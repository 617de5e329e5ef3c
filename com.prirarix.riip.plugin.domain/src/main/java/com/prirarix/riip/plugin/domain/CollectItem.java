/*
 * Models one item of a collection template: a script, an estimated time and a description, plus
 * creator and modifier names and dates. JAXB serialises it straight from the fields, in the order
 * fixed by propOrder. Every setter saves the old value, stores the new one, then hands both to the
 * inherited firePropertyChange under the field's name. Observers therefore see a change only when
 * code goes through the setters, not when JAXB fills the fields while unmarshalling. clone returns
 * a copy built by super.clone.
 */
package com.prirarix.riip.plugin.domain;

import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;
import com.prirarix.riip.plugin.domain.xml.CdataAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * XML element order follows this list, not the order in which the fields are declared, so any new
 * XML-bound field must also be named here for the JAXB context to build.
 */
@XmlType(propOrder = {"script", "estimatedTime","description", "createdBy", "createdDate", "modifiedBy", "modifiedDate"})
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectItem extends AbstractModelObject implements Cloneable {

    private String createdBy = "-";

    // The script is converted through CdataAdapter on its way to and from XML.
    @XmlJavaTypeAdapter(CdataAdapter.class)
    private String script = "-";

    // Starts at 100 unless the two-argument constructor or setEstimatedTime changes it; this class
    // fixes no unit for it.
    private long estimatedTime = 100;

    private String description = "-";

    private Date createdDate = new Date();
    
    private String modifiedBy = "-";

    private Date modifiedDate = new Date();

    // JAXB uses this no-argument constructor while unmarshalling, so elements missing from the XML
    // keep the "-" and 100 defaults and dates stamped at construction.
    public CollectItem(){
        this.createdDate = new Date();
        this.modifiedDate = new Date();
    }

    // Example: new CollectItem("s", 250) stores "s" and 250, leaves createdBy, description and
    // modifiedBy at "-", and stamps both dates with the current time.
    public CollectItem(String script, long estimatedTime){
        this.script = script;
        this.estimatedTime = estimatedTime;
        this.createdDate = new Date();
        this.modifiedDate = new Date();
    }
    
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        String oldVal = this.createdBy;
        this.createdBy = createdBy;
        this.firePropertyChange("createdBy", oldVal, createdBy);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        Date oldVal = this.createdDate;
        this.createdDate = createdDate;
        this.firePropertyChange("createdDate", oldVal, createdDate);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldVal = this.description;
        this.description = description;
        this.firePropertyChange("description", oldVal, description);
    }

    public long getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(long estimatedTime) {
        // The old primitive is boxed to Long before the field is overwritten, so the event carries
        // the value from before the call.
        Long oldVal = this.estimatedTime;
        this.estimatedTime = estimatedTime;
        this.firePropertyChange("estimatedTime", oldVal, estimatedTime);
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        String oldVal = this.modifiedBy;
        this.modifiedBy = modifiedBy;
        this.firePropertyChange("modifiedBy", oldVal, modifiedBy);
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        Date oldVal = this.modifiedDate;
        this.modifiedDate = modifiedDate;
        this.firePropertyChange("modifiedDate", oldVal, modifiedDate);
    }
    
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        String oldVal = this.script;
        this.script = script;
        this.firePropertyChange("script", oldVal, script);
    }

    @Override
    public String toString() {
        return "CollectItem{" +
                "createdBy='" + createdBy + '\'' +
                ", script='" + script + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", description='" + description + '\'' +
                ", createdDate=" + createdDate +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", modifiedDate=" + modifiedDate +
                "} " + super.toString();
    }

    // The copy comes from super.clone cast to CollectItem; if CloneNotSupportedException is
    // thrown, the trace is printed and null is returned instead.
    @Override
    public CollectItem clone() {
        CollectItem newObj = null;
        try {
            newObj = (CollectItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newObj;
    }
}
