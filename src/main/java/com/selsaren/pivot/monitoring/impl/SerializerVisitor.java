/*
 * Converts a tree of memory statistics into adapters ready for serialization by visiting each
 * node. Basic statistics are wrapped in a plain adapter, while composite, chunk set, reference,
 * index and dictionary statistics all go through adaptComposite. That method rebuilds each node's
 * children by sending every child back through this same visitor, so the adapted tree keeps the
 * original tree's shape.
 */
package com.selsaren.pivot.monitoring.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.BasicMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkSetStatistic;
import com.selsaren.monitoring.statistic.memory.impl.CompositeMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.IndexStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ReferenceStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IMemoryStatisticVisitor} creating serializable adaptors of the visited
 * {@link IMemoryStatistic statistics}.
 */
public class SerializerVisitor implements IMemoryStatisticVisitor<IMemoryStatistic> {

  @Override
  public IMemoryStatistic visit(BasicMemoryStatistic basicMemoryStatistic) {
    return new MemoryStatisticAdapter(basicMemoryStatistic);
  }

  @Override
  public IMemoryStatistic visit(CompositeMemoryStatistic compositeMemoryStatistic) {
    return adaptComposite(compositeMemoryStatistic);
  }

  @Override
  public IMemoryStatistic visit(ChunkSetStatistic chunkSetStatistic) {
    // Passing these statistics to adaptComposite drops their specific type, so each comes out as
    // the same anonymous composite adapter.
    return adaptComposite(chunkSetStatistic);
  }

  @Override
  public IMemoryStatistic visit(ReferenceStatistic referenceStatistic) {
    return adaptComposite(referenceStatistic);
  }

  @Override
  public IMemoryStatistic visit(IndexStatistic indexStatistic) {
    return adaptComposite(indexStatistic);
  }

  @Override
  public IMemoryStatistic visit(DictionaryStatistic dictionaryStatistic) {
    return adaptComposite(dictionaryStatistic);
  }

  protected IMemoryStatistic adaptComposite(CompositeMemoryStatistic compositeMemoryStatistic) {
    // Children are adapted recursively; the composite itself is wrapped ignoring its memory footprint.
    final Collection<IMemoryStatistic> adaptedChildren;
    // Null children stay null rather than becoming an empty list, so the adapter reports children
    // exactly as the source did.
    if (compositeMemoryStatistic.getChildren() != null) {
      adaptedChildren = new ArrayList<>(compositeMemoryStatistic.getChildren().size());
      for (final IMemoryStatistic child : compositeMemoryStatistic.getChildren()) {
        // accept calls the visit overload that matches the child's type, so recursion goes as deep
        // as the tree.
        adaptedChildren.add(child.accept(this));
      }
    } else {
      adaptedChildren = null;
    }

    // The override makes serialization read the adapted children. The list is built once here, so
    // later changes to the source's children are not seen.
    return new MemoryStatisticIgnoreMemoryFootPrintAdapter(compositeMemoryStatistic) {
      @Override
      public Collection<? extends IMemoryStatistic> getChildren() {
        return adaptedChildren;
      }
    };
  }
}
