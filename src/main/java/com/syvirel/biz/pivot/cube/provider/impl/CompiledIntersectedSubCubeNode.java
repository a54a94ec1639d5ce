package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.cube.provider.ICompiledSubCubeNode;

/**
 * A composite node representing one or more multi level sub cube filters.
 * 
 * Evaluates to true if every selected child SubCubeNode evaluates to true.
 */
public class CompiledIntersectedSubCubeNode implements ICompiledSubCubeNode {

    final ICompiledSubCubeNode[] nodes;

    public CompiledIntersectedSubCubeNode(ICompiledSubCubeNode[] underlyingNodes) {
        this.nodes = underlyingNodes;
    }
    
    @Override
    public boolean evaluate(int[] point) {
        // An empty array evaluates to true, and null entries are skipped, so only the defined
        // nodes must all accept the point.
        for (ICompiledSubCubeNode node : nodes) {
            // is null if any subcube is not defined
            if (node != null && !node.evaluate(point)) {
                return false;
            }
        }
        return true;
    }

}
