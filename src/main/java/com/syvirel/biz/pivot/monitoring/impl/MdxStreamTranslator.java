/*
 * Turns an MDX query into a map and back. The MDX text goes under "Mdx", the cells-only flag under
 * "CellsOnly" as a string, and the context is added by the inherited encoding. Decoding removes
 * both keys before passing the rest of the map to the inherited context decoding.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.biz.pivot.streaming.IMdxStream;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.query.IQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IStreamTranslator} for {@link IMDXQuery}
 */
@QuartetPluginValue(intf = IStreamTranslator.class)
public class MdxStreamTranslator extends AStreamTranslator<IMdxStream> {

    private static final long serialVersionUID = 3937595691630477065L;

    protected static final String KEY = "MDX";

    protected static final String MDX = "Mdx";
    protected static final String CELLS_ONLY = "CellsOnly";

    @Override
    public String description() {
        return MdxStreamTranslator.class.getName();
    }

    @Override
    public Object key() {
        return KEY;
    }

    @Override
    public Class<IMdxStream> getStreamInterface() {
        return IMdxStream.class;
    }

    @Override
    public Map<String, Object> encodeQuery(IQuery<?> inputQuery) {
        // With assertions off, a query of the wrong type fails with ClassCastException on the cast
        // below.
        assert inputQuery instanceof IMDXQuery : "The underlying query of a " + IMdxStream.class.getSimpleName() + " must a of type " + IMDXQuery.class.getSimpleName();
        HashMap<String, Object> repository = new HashMap<String, Object>();
        IMDXQuery query = (IMDXQuery) inputQuery;

        repository.put(MDX, query.getContent());
        // The flag is written as "true" or "false" so that the map holds only strings, and it is
        // read back with Boolean.valueOf.
        repository.put(CELLS_ONLY, Boolean.toString(query.getCellsOnly()));
        doEncodeQueryContext((IContextualQuery) query, repository);
        return repository;
    }

    @Override
    public IMDXQuery decodeQuery(Map<String, Object> repository) {
        MDXQuery query = new MDXQuery();

        query.setContent((String) repository.remove(MDX));
        // A missing CellsOnly entry gives Boolean.valueOf(null), which is false. Both keys are
        // removed, so only context entries remain for the next step.
        query.setCellsOnly(Boolean.valueOf((String) repository.remove(CELLS_ONLY)));

        // The query's context values are left unchanged when the decoding returns null.
        List<IContextValue> contextValues = doDecodeQueryContext(repository);
        if (contextValues != null) {
            query.setContextValues(contextValues);
        }

        return query;
    }
}
