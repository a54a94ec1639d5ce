package com.syvirel.biz.pivot.webservices;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.dto.AxisMemberDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.HierarchyDTO;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.impl.jaxb.DrillthroughHeadersQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.DrillthroughQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.EpochAdapter;
import com.syvirel.biz.pivot.impl.jaxb.GetAggregatesQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.MDXQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.MapDrillthroughQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.MapGetAggregatesQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.MdxDrillthoughQueryAdapter;
import com.syvirel.biz.pivot.impl.jaxb.MdxDrillthroughHeadersQueryAdapter;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Web service running queries on the cubes (get aggregates, drillthrough, MDX and their map and
 * headers forms) and telling what the cubes hold (hierarchies, default members, members, the
 * recorded epochs).
 */
@WebService(name = "QueriesService", targetNamespace = "http://www.syvirel.com")
public interface IQueriesService {

	/**
	 * @param pivotId the id of a cube
	 * @param fromEpoch the first epoch
	 * @return the epochs of the cube from the given one
	 */
	@WebMethod
	@WebResult(name = "epoch")
	@XmlJavaTypeAdapter(EpochAdapter.class)
	List<IEpoch> getRecordedEpochs(@WebParam(name = "pivotId") String pivotId, @WebParam(name = "fromEpoch") long fromEpoch);

	/**
	 * @param pivotId the id of a cube
	 * @return every hierarchy of the cube
	 */
	@WebMethod
	@WebResult(name = "hierarchy")
	List<HierarchyDTO> retrieveAllHierarchies(@WebParam(name = "pivotId") String pivotId);

	/**
	 * @param pivotId the id of a cube
	 * @return the hierarchies of the cube a location may name
	 */
	@WebMethod
	@WebResult(name = "hierarchy")
	List<HierarchyDTO> retrieveLocationHierarchies(@WebParam(name = "pivotId") String pivotId);

	/**
	 * @param pivotId the id of a cube
	 * @return the default member of each hierarchy of the cube
	 */
	@WebMethod
	@WebResult(name = "member")
	List<MemberDTO> retrieveDefaultMembers(@WebParam(name = "pivotId") String pivotId);

	/**
	 * @param pivotId the id of a cube
	 * @param dimension a dimension
	 * @param hierarchy a hierarchy of the dimension
	 * @param member a member (null for the members of the first level)
	 * @return the children of the member
	 */
	@WebMethod
	@WebResult(name = "member")
	AxisMemberDTO[] retrieveChildMembers(
			@WebParam(name = "pivotId") String pivotId,
			@WebParam(name = "dimension") String dimension,
			@WebParam(name = "hierarchy") String hierarchy,
			@WebParam(name = "member") AxisMemberDTO member);

	/**
	 * @param pivotId the id of a cube
	 * @param dimension a dimension
	 * @param hierarchy a hierarchy of the dimension
	 * @param level a level of the hierarchy
	 * @return the members of the level
	 */
	@WebMethod
	@WebResult(name = "member")
	AxisMemberDTO[] retrieveMembers(
			@WebParam(name = "pivotId") String pivotId,
			@WebParam(name = "dimension") String dimension,
			@WebParam(name = "hierarchy") String hierarchy,
			@WebParam(name = "level") String level);

	/**
	 * @param query a get aggregates query
	 * @return its aggregates
	 */
	@WebMethod(operationName = "executeGetAggregatesQuery")
	@WebResult(name = "aggregate")
	List<AggregateDTO> execute(@WebParam(name = "query") @XmlJavaTypeAdapter(GetAggregatesQueryAdapter.class) IGetAggregatesQuery query);

	/**
	 * @param query a drillthrough headers query
	 * @return its headers
	 */
	@WebMethod(operationName = "executeDrillthroughHeadersQuery")
	@WebResult(name = "header")
	List<DrillthroughHeaderDTO> execute(@WebParam(name = "query") @XmlJavaTypeAdapter(DrillthroughHeadersQueryAdapter.class) IDrillthroughHeadersQuery query);

	/**
	 * @param query a drillthrough query
	 * @return its result
	 */
	@WebMethod(operationName = "executeDrillthroughQuery")
	@WebResult(name = "result")
	DrillthroughResultDTO execute(@WebParam(name = "query") @XmlJavaTypeAdapter(DrillthroughQueryAdapter.class) IDrillthroughQuery query);

	/**
	 * @param query an MDX query
	 * @return its cell set
	 */
	@WebMethod(operationName = "executeMDXQuery")
	@WebResult(name = "cellSet")
	CellSetDTO execute(@WebParam(name = "query") @XmlJavaTypeAdapter(MDXQueryAdapter.class) IMDXQuery query);

	/**
	 * @param query an MDX drillthrough query
	 * @return its result
	 */
	@WebMethod(operationName = "executeMDXDrillthroughQuery")
	@WebResult(name = "result")
	DrillthroughResultDTO execute(@WebParam(name = "query") @XmlJavaTypeAdapter(MdxDrillthoughQueryAdapter.class) IMDXDrillthroughQuery query);

	/**
	 * @param query an MDX drillthrough headers query
	 * @return its headers
	 */
	@WebMethod(operationName = "executeMDXDrillthroughHeadersQuery")
	@WebResult(name = "header")
	List<DrillthroughHeaderDTO> execute(@WebParam(name = "query") @XmlJavaTypeAdapter(MdxDrillthroughHeadersQueryAdapter.class) IMDXDrillthroughHeadersQuery query);

	/**
	 * @param query a map get aggregates query
	 * @return its aggregates
	 */
	@WebMethod(operationName = "executeMapGetAggregatesQuery")
	@WebResult(name = "aggregate")
	List<AggregateDTO> execute(@WebParam(name = "query") @XmlJavaTypeAdapter(MapGetAggregatesQueryAdapter.class) IMapGetAggregatesQuery query);

	/**
	 * @param query a map drillthrough query
	 * @return its result
	 */
	@WebMethod(operationName = "executeMapDrillthroughQuery")
	@WebResult(name = "result")
	DrillthroughResultDTO execute(@WebParam(name = "query") @XmlJavaTypeAdapter(MapDrillthroughQueryAdapter.class) IMapDrillthroughQuery query);

	/** @return the ids of the cubes */
	@WebMethod
	@WebResult(name = "pivotId")
	List<String> retrievePivotIds();
}
