/*
 * Mapped superclass that gives its subclass entities a database-generated node_id primary key; it
 * has no table of its own and is also marked as an XML root element for JAXB.
 */
package com.elranix.glam.dbo.iot;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@MappedSuperclass
public class NodeSystemBase
{
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "node_id")
	protected int nodeId;
}
