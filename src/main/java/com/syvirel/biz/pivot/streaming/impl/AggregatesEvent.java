package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.streaming.IAggregatesEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple DTO class representing a set of {@link IAggregatesEvent}
 * 
 */
public class AggregatesEvent extends ActivePivotEvent implements IAggregatesEvent {
   /** serialVersionUID */
   private static final long serialVersionUID = 7920649633722150455L;

   /**
    * List of updated aggregates used for this update
    */
   protected List<AggregateDTO> aggregates;

   /**
    * The branch from which the update comes from.
    */
   protected String branch;

   /**
    * Constructor for serialization
    */
   public AggregatesEvent() {
      super();
   }

   /**
    * Constructor
    *
    * @param streamId
    * @param id
    * @param epoch
    * @param queryId
    * @param branch
    * @param aggregates
    */
   public AggregatesEvent(String streamId,
                          long id,
                          long epoch,
                          String queryId,
                          String branch,
                          List<AggregateDTO> aggregates
   ) {
      super(streamId, id,epoch,queryId);
      this.aggregates = aggregates;
      this.branch=branch;
   }

   /**
    * @return the list of aggregates this event contains
    */
   public List<AggregateDTO> getAggregates() {
      return aggregates;
   }

   /**
    * @param aggregates
    *           the list of aggregates to set
    */
   public void setAggregates(List<AggregateDTO> aggregates) {
      this.aggregates = aggregates;
   }


   public String getBranch() {
      return branch;
   }

   @Override
   protected void appendToString(StringBuilder sb) {
      super.appendToString(sb);
      sb.append(", branch=").append(branch);
      sb.append(", aggregatesCount=").append(aggregates != null ? aggregates.size() : 0);
   }

   // IExternalizable

   /**
    * @see com.syvirel.biz.pivot.streaming.impl.ActivePivotEvent#writeExternal(java.io.ObjectOutput)
    */
   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // writeUTF fails on a null branch, and aggregates must be non-null because size() is called
      // without a check.
      out.writeUTF(branch);

      int size = aggregates.size();
      // The count is written before the items so readExternal can allocate the list and know how
      // many DTOs to read.
      out.writeInt(size);

      for (int i = 0; i < size; i++) {
         aggregates.get(i).writeExternal(out);
      }
   }

   /**
    * @see com.syvirel.biz.pivot.streaming.impl.ActivePivotEvent#readExternal(java.io.ObjectInput)
    */
   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      this.branch=in.readUTF();

      // Read order mirrors writeExternal: parent fields, branch, count, then each aggregate.
      int size = in.readInt();

      // An empty list, never null, comes back after deserialization, even for zero aggregates.
      this.aggregates = new ArrayList<AggregateDTO>(size);

      for (int i = 0; i < size; i++) {
         AggregateDTO aggr = new AggregateDTO();

         aggr.readExternal(in);
         aggregates.add(aggr);
      }
   }
}
