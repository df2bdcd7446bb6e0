/*
 * Maps the glam_system table to a JPA entity holding an integer id and four nullable integers,
 * named last and prev for key logs and system logs. Each of these can be found through its own
 * named query. The class itself only stores these numbers, and callers read and update them
 * through the plain accessors. Equality and hashing depend on the id alone.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_system")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSystem.findAll", query = "SELECT g FROM GlamSystem g"),
    @NamedQuery(name = "GlamSystem.findById", query = "SELECT g FROM GlamSystem g WHERE g.id = :id"),
    @NamedQuery(name = "GlamSystem.findByLastKeyLog", query = "SELECT g FROM GlamSystem g WHERE g.lastKeyLog = :lastKeyLog"),
    @NamedQuery(name = "GlamSystem.findByLastSysLog", query = "SELECT g FROM GlamSystem g WHERE g.lastSysLog = :lastSysLog"),
    @NamedQuery(name = "GlamSystem.findByPrevKeyLog", query = "SELECT g FROM GlamSystem g WHERE g.prevKeyLog = :prevKeyLog"),
    @NamedQuery(name = "GlamSystem.findByPrevSysLog", query = "SELECT g FROM GlamSystem g WHERE g.prevSysLog = :prevSysLog")
})
public class GlamSystem implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // No generator is declared, so the caller supplies the id, for example through
    // GlamSystem(Integer), before persisting.
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    
    // These four fields are boxed Integers, so a NULL column reads back as null rather than 0, and
    // callers unboxing them must handle null.
    @Column(name = "last_key_log")
    private Integer lastKeyLog;
    
    @Column(name = "last_sys_log")
    private Integer lastSysLog;
    
    @Column(name = "prev_key_log")
    private Integer prevKeyLog;
    
    @Column(name = "prev_sys_log")
    private Integer prevSysLog;

    public GlamSystem() {
    }

    public GlamSystem(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getLastKeyLog() {
        return lastKeyLog;
    }

    public void setLastKeyLog(Integer lastKeyLog) {
        this.lastKeyLog = lastKeyLog;
    }

    public Integer getLastSysLog() {
        return lastSysLog;
    }

    public void setLastSysLog(Integer lastSysLog) {
        this.lastSysLog = lastSysLog;
    }

    public Integer getPrevKeyLog() {
        return prevKeyLog;
    }

    public void setPrevKeyLog(Integer prevKeyLog) {
        this.prevKeyLog = prevKeyLog;
    }

    public Integer getPrevSysLog() {
        return prevSysLog;
    }

    public void setPrevSysLog(Integer prevSysLog) {
        this.prevSysLog = prevSysLog;
    }

    // Integer.hashCode is the value itself, so id 7 gives hash 7, and a null id gives 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Instances with equal ids match, and two instances with null ids also match, because the
    // null-versus-non-null test fails only when exactly one side is null.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSystem)) {
            return false;
        }
        GlamSystem other = (GlamSystem) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    // Shows only the id, not the four log numbers.
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSystem[ id=" + id + " ]";
    }
    
}
