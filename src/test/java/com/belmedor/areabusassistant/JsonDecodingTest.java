/*
 * Checks the JSON decoding that the app's map queries rely on, against the local test server
 * started before each test. One test runs a place search end to end through
 * DataUtil.excute_geoSQL. One drives each JsonDecoder entry point (object, list, set, array, map
 * and media-type check), including the IllegalArgumentException message each gives for a missing
 * argument. The last reads request bodies through readFrom: a type restriction, malformed input
 * turned into an HttpException with status 400, and an unreachable map-data URL, which it swaps in
 * a shared static field and restores in finally.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restlet.data.MediaType;
import org.robolectric.RobolectricTestRunner;

import com.torrerio.android.data.GetFeaturesResult;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.util.JsonConverter;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.ServerURL;

@RunWith(RobolectricTestRunner.class)
public class JsonDecodingTest {

	/**
	 * One feature with two parallel arrays: fieldNames[i] names fieldValues[i], so index 1 of
	 * fieldValues is the STATIONID value S01.
	 */
	private static final String FEATURE = "{\"fieldNames\":[\"NAME\",\"STATIONID\"],\"fieldValues\":[\"西关(公交站点)\",\"S01\"]}";

	/**
	 * JUnit makes a new test instance for each test method, so the type restriction added in the
	 * readFrom test stays on that test's decoder only.
	 */
	private final JsonDecoder decoder = new JsonDecoder();

	@Before
	public void setUp() {
		// Every test needs the local server answering the map and bus requests, so it is started
		// before each one.
		AppTestSupport.startServer();
	}

	/**
	 * Passes only if the call throws IllegalArgumentException with exactly this message; no
	 * exception fails the test, and another exception type propagates and errors it.
	 */
	private static void assertRefused(String message, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("no error; expected: " + message);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void aPlaceSearchDecodesTheMapServersAnswer() {
		// The server's data gives two features for this name, the station first and the metro
		// station second.
		GetFeaturesResult result = DataUtil.excute_geoSQL("人民广场");
		assertEquals(2, result.features.length);
		// fieldValues follow this name order, so index 0 is NAME and index 4 is STATIONID.
		assertEquals(Arrays.asList("NAME", "ADDRESS", "SMX", "SMY", "STATIONID"), Arrays.asList(result.features[0].fieldNames));
		assertEquals("人民广场(公交站点)", result.features[0].fieldValues[0]);
		assertEquals("S03", result.features[0].fieldValues[4]);
		assertEquals("人民广场地铁站(公交站点)", result.features[1].fieldValues[0]);
	}

	@Test
	public void theDecodersCallsDecodeAndRefuseMissingArgumentsWithTheirMessages() throws Exception {
		assertArrayEquals(new String[] {"西关(公交站点)", "S01"}, decoder.toObject(FEATURE, Feature.class).fieldValues);
		// Null text with a null class yields null rather than a refusal; only a null class with
		// real text is refused.
		assertNull(decoder.toObject(null, null));
		assertRefused("The class to decode the JSON into must not be null.", () -> decoder.toObject(FEATURE, null));

		List<Feature> list = decoder.toList("[" + FEATURE + "," + FEATURE + "]", Feature.class);
		assertEquals("S01", list.get(1).fieldValues[1]);
		// Three strings with 1路 repeated decode to a set of size 2, as the duplicate collapses.
		assertEquals(2, decoder.toSet("[\"1路\",\"2路\",\"1路\"]", String.class).size());
		assertRefused("The JSON text to decode must not be null.", () -> decoder.toList(null, Feature.class));
		assertRefused("The JSON text to decode must not be null.", () -> decoder.toSet(null, String.class));
		assertRefused("The element class must not be null.", () -> decoder.toList("[]", null));
		assertRefused("The element class must not be null.", () -> decoder.toSet("[]", null));

		// The primitive element type int.class gives an int[], hence the cast; null text yields
		// null, while a null element type is refused even when the array is null too.
		assertArrayEquals(new int[] {3, 5}, (int[]) decoder.toArray("[3,5]", int.class));
		assertNull(decoder.toArray((String) null, int.class));
		assertRefused("The element type of the array must not be null.", () -> decoder.toArray((JSONArray) null, null));

		// Each entry names a JSON key and the class its value decodes into: featureCount as an
		// Integer, so it equals the boxed 1 below, and features as a Feature array.
		Map<String, Class> mapping = new LinkedHashMap<String, Class>();
		mapping.put("featureCount", Integer.class);
		mapping.put("features", Feature[].class);
		Map<String, Object> map = decoder.toMap("{\"featureCount\":1,\"totalCount\":1,\"features\":[" + FEATURE + "]}", mapping);
		assertEquals(1, map.get("featureCount"));
		assertEquals("S01", ((Feature[]) map.get("features"))[0].fieldValues[1]);
		assertNull(decoder.toMap(null, null));
		assertRefused("The mapping of names to classes must not be null.", () -> decoder.toMap("{}", null));

		// Both application/json and application/jsonp are accepted; text/xml and a null type are
		// not.
		assertTrue(decoder.isDecoderAllow(MediaType.APPLICATION_JSON));
		assertTrue(decoder.isDecoderAllow(new MediaType("application/jsonp")));
		assertFalse(decoder.isDecoderAllow(new MediaType("text/xml")));
		assertFalse(decoder.isDecoderAllow(null));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	public void aRequestBodyIsReadAcrossLinesAndBadJsonIsA400() throws Exception {
		Class type = Feature.class;
		// The raw class is passed as both type arguments and the remaining arguments are left
		// null; the body has a newline after each comma, so decoding must read across lines.
		Feature f = (Feature) decoder.readFrom(type, type, null, null, null,
				new ByteArrayInputStream(FEATURE.replace(",", ",\n").getBytes("UTF-8")));
		assertEquals("西关(公交站点)", f.fieldValues[0]);
		// a field restricted on this decoder is not set from a request body
		decoder.addTypeRestrict(Feature.class, "fieldNames", new JsonConverter.FieldInfo());
		f = (Feature) decoder.readFrom(type, type, null, null, null, new ByteArrayInputStream(FEATURE.getBytes("UTF-8")));
		assertNull(f.fieldNames);
		assertEquals("S01", f.fieldValues[1]);
		try {
			// A body cut off after an opening bracket must come out as an HttpException with
			// status 400 and this message.
			decoder.readFrom(type, type, null, null, null, new ByteArrayInputStream("{\"fieldNames\":[".getBytes("UTF-8")));
			fail("no error");
		} catch (HttpException e) {
			assertEquals(400, e.getStatus().getCode());
			assertEquals("The request body is not valid JSON.", e.getMessage());
		}

		// Points the place search at a data path the server does not serve, so excute_geoSQL
		// returns null instead of throwing; finally restores the shared static URL for later
		// tests.
		String url = ServerURL.url_getpoilike;
		ServerURL.url_getpoilike = ServerURL.IP_MAP + "/data-Nowhere/rest/data";
		try {
			assertNull(DataUtil.excute_geoSQL("人民广场"));
		} finally {
			ServerURL.url_getpoilike = url;
		}
	}
}
