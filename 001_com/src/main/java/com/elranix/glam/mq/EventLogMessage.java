/*
 * Extends the static-lock event log entry with a date and a keyholder cell number, both kept as
 * plain strings. JAXB binds fields directly, so these appear as date and keyholderCellNo elements.
 */
package com.elranix.glam.mq;

import com.elranix.glam.api.EventLogStaticLock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message form of {@link EventLogStaticLock}. This class
 * adds the date and keyholder cell number attributes
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventLogMessage")
public class EventLogMessage extends EventLogStaticLock
{

   /**
    * Kept as text, so no date format is checked or parsed here.
    */
   @XmlElement(name = "date")
   String date;

   @XmlElement(name = "keyholderCellNo")
   String keyholderCellNo;

   public String getDate()
   {
      return date;
   }

   public void setDate(String date)
   {
      this.date = date;
   }

   public String getKeyholderCellNo()
   {
      return keyholderCellNo;
   }

   public void setKeyholderCellNo(String keyholderCellNo)
   {
      this.keyholderCellNo = keyholderCellNo;
   }

}
