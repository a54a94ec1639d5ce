/*
 * Turns an MDX drillthrough query into a map and back. The MDX text goes under "Mdx" and the query
 * context is added by the inherited encoding. Decoding removes "Mdx" and passes what is left to
 * the inherited context decoding.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.MDXDrillthroughQuery;
import com.syvirel.biz.pivot.streaming.impl.MdxDrillthroughStream;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.query.IQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IStreamTranslator} for {@link IMDXDrillthroughQuery}
 */
@QuartetPluginValue(intf = IStreamTranslator.class)
public class MdxDrillthroughStreamTranslator extends AStreamTranslator<MdxDrillthroughStream> {

    private static final long serialVersionUID = -3764317882175634904L;

    protected static final String KEY = "MDX_DRILLTHROUGH";

    protected static final String MDX = "Mdx";

    @Override
    public String description() {
        return MdxDrillthroughStreamTranslator.class.getName();
    }

    @Override
    public Object key() {
        return KEY;
    }

    @Override
    public Class<MdxDrillthroughStream> getStreamInterface() {
        return MdxDrillthroughStream.class;
    }

    @Override
    public Map<String, Object> encodeQuery(IQuery<?> inputQuery) {
        // With assertions off, a query of the wrong type fails with ClassCastException on the cast
        // below.
        assert inputQuery instanceof IMDXDrillthroughQuery : "The underlying query of a " + MdxDrillthroughStream.class.getSimpleName() + " must a of type " + IMDXDrillthroughQuery.class.getSimpleName();
        HashMap<String, Object> repository = new HashMap<String, Object>();
        IMDXDrillthroughQuery query = (IMDXDrillthroughQuery) inputQuery;

        // The content is stored even when null. Decoding then sets a null content.
        repository.put(MDX, query.getContent());
        doEncodeQueryContext((IContextualQuery) query, repository);
        return repository;
    }

    @Override
    public IMDXDrillthroughQuery decodeQuery(Map<String, Object> repository) {
        MDXDrillthroughQuery query = new MDXDrillthroughQuery();

        // The key is removed so that it does not reach doDecodeQueryContext along with the context
        // entries.
        query.setContent((String) repository.remove(MDX));

        // Context values are applied only when the decoding returns a non-null list.
        List<IContextValue> contextValues = doDecodeQueryContext(repository);
        if (contextValues != null) {
            query.setContextValues(contextValues);
        }

        return query;
    }
}
