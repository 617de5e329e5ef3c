/*
 * Lets subclasses notify registered PropertyChangeListener objects when a property changes,
 * delegating all bookkeeping to one PropertyChangeSupport instance per object. Listeners can be
 * registered for every property or for one named property, and subclasses report changes through
 * the protected firePropertyChange. XmlTransient keeps this class out of the XML mapping of its
 * subclasses.
 */
package com.prirarix.riip.plugin.domain.misc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.xml.bind.annotation.XmlTransient;

/**
 * 模型对象基类，属性变化时通知监听者（JFace 数据绑定使用）
 */
@XmlTransient
public abstract class AbstractModelObject {

    /**
     * Marked transient so Java serialization skips it; the support object uses this instance as
     * the event source.
     */
    private final transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * PropertyChangeSupport sends no event when oldValue and newValue are equal and non-null, so
     * setting the same value again stays silent.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
