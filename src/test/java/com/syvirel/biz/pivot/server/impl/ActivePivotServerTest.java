package com.syvirel.biz.pivot.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.impl.ActivePivotManagerBuilder;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.serialization.impl.JaxbSerializer;

/** Starts the server on a free port and sends one request of each kind. */
class ActivePivotServerTest {

	private final HttpClient client = HttpClient.newHttpClient();

	private String base;

	@Test
	void servesTheShippedManager() throws Exception {
		final IActivePivotManager manager = new ActivePivotManagerBuilder(
				(IActivePivotManagerDescription) new JaxbSerializer().deserialize(ActivePivotServer.class.getResource("/manager.xml"))).build();
		manager.init(new Properties());
		// Start is refused without a licence; the server below still serves this unstarted
		// manager.
		final AgentException refused = assertThrows(AgentException.class, manager::start);
		assertTrue(refused.getMessage().contains("license"), refused.getMessage());
		// Port 0 lets the system pick a free port, read back from getURI.
		final Server server = ActivePivotServer.serve(manager, 0);
		try {
			base = "http://127.0.0.1:" + server.getURI().getPort();

			assertEquals("ok", send("/rest/datastore/data/stores/Trades/update", "application/json",
					"{\"rowsToAdd\":[[1,\"DeskA\",\"B1\",\"EUR\",10.5]]}"));
			// A GET on the store returns the row added just before.
			assertTrue(send("/rest/datastore/data/stores/Trades", null, null).contains("[1,\"DeskA\",\"B1\",\"EUR\",10.5]"));

			assertTrue(send("/rest/discovery", null, null).contains("\"Trading\""));

			final String cubes = send("/xmla", "text/xml", envelope("<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">"
					+ "<RequestType>MDSCHEMA_CUBES</RequestType><Restrictions><RestrictionList/></Restrictions>"
					+ "<Properties><PropertyList><Catalog>Catalog</Catalog></PropertyList></Properties></Discover>"));
			assertTrue(cubes.contains("<CUBE_NAME>Trading</CUBE_NAME>"), cubes);

			final String mdx = send("/xmla", "text/xml", envelope("<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\">"
					+ "<Command><Statement>SELECT FROM [Trading]</Statement></Command>"
					+ "<Properties><PropertyList><Catalog>Catalog</Catalog></PropertyList></Properties></Execute>"));
			// The query is refused for the licence, and the fault comes back in the response body.
			assertTrue(mdx.contains("Fault") && mdx.contains("license is not valid"), mdx);
			final String json = send("/rest/queries/mdx", "application/json", "{\"mdx\":\"SELECT [Measures].[Amount.SUM] ON 0 FROM [Trading]\"}");
			assertTrue(json.contains("\"status\":\"error\"") && json.contains("license is not valid"), json);

			assertTrue(send("/soap/LicensingService", "text/xml", envelope("<ns:getLicenseStatus xmlns:ns=\"http://www.syvirel.com\"/>"))
					.contains("No valid licence is installed"));
		} finally {
			// Stopped in finally so the port and threads are freed even when an assertion fails.
			server.stop();
		}
	}

	private static String envelope(String body) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** GET when there is no body, else POST; as the administrator of the shipped users */
	private String send(String path, String contentType, String body) throws Exception {
		// Every request carries HTTP Basic credentials, Base64 of user:password.
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		// Without a body the builder's default GET is sent and contentType is ignored.
		if (body != null) {
			request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		}
		// The body is returned whatever the status code; the assertions check the content only.
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

}
