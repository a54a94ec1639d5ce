package com.selsaren.pivot.rest.monitoring;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST service monitoring the server: memory, threads, CPU, garbage collection, the activity of
 * the cubes and the responsiveness of the pools.
 */
@Path("/monitoring")
@Produces(MediaType.APPLICATION_JSON)
public interface IMonitoringRestService {

	/** @return the memory statistics of the datastore and the cubes */
	@GET
	@Path("/memoryAllocations")
	Response getMemoryAllocations();

	/** @return all the statistics below at once */
	@GET
	@Path("/all")
	Response getAllStats();

	/** @return the use of the threads */
	@GET
	@Path("/threads")
	Response getThreadsUsage();

	/** @return the load of the CPU */
	@GET
	@Path("/cpu")
	Response getCpuLoad();

	/** @return the use of the heap and direct memory */
	@GET
	@Path("/memory")
	Response getMemoryStatistics();

	/** @return the time of the last activity of each cube */
	@GET
	@Path("/lastActivity")
	Response getPivotsLastActivityTimes();

	/** @return how fast the pools take a task */
	@GET
	@Path("/responsiveness")
	Response checkResponsiveness();

	/** @return the statistics of the garbage collectors */
	@GET
	@Path("/gc")
	Response getGcStats();
}
