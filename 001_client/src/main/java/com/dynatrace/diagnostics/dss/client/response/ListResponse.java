/*
 * Parses the JSON body of a list request into ListResponseItem objects and prints them as a
 * fixed-width table. Setting the body triggers parseJson. It reads the status and, only when
 * SymbolFileItems is an array, builds one item per element; headers are not used. printResult
 * URL-decodes each app name. It turns the modification time, in epoch milliseconds, into date text
 * through a Calendar and SimpleDateFormat that this instance keeps between calls.
 */
package com.dynatrace.diagnostics.dss.client.response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ListResponse extends AbstractResponse {

	private static final String LIST_OP_RESPONSE = "List-Op-Response";
	private static final String DSS_OP_STATUS = "dss-op-status";
	private static final String FILE_ITEMS = "SymbolFileItems";
	private static final String APP_NAME = "appName";
	private static final String APP_VERSION = "appVersion";
	private static final String OS = "os";
	private static final String FILE_LENGTH = "fileLength";
	private static final String FILE_MOD_TIME = "fileModTime";
	private static final String BUILD_TIME = "buildTime";
	private static final String UUID = "uuid";

	private String dssOpStatus;
	/**
	 * Stays null when the body has no item array; printResult then skips the table and reports 0
	 * files.
	 */
	private ArrayList<ListResponseItem> responseItems;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Calendar cal = Calendar.getInstance();

	@Override
	protected void parseHeaders() {
		;; // Nothing to do for this response, have to parse json
	}

	@Override
	protected String printResult() {
		StringBuilder sb = new StringBuilder();
		sb.append(DIV);
		sb.append(String.format("\nDSS Operation Status: %s", dssOpStatus));

		if (responseItems != null && responseItems.size() > 0) {
			// Column widths 25+12+9+13+21+18+37 add up to 135, the width of DIV, so the header and
			// rows line up with the dividers.
			sb.append(String.format("\n\n%-25s%12s%9s%13s%21s%18s%37s", "AppName", "AppVersion", "OS", "File Length",
					"File Modified", "Build Time", "UUID"));
			sb.append(DIV);
			for (ListResponseItem item : responseItems) {
				// Only the app name is URL-decoded, so "My+App" shows as "My App"; the other
				// columns print as received.
				sb.append(String.format("\n%-25s%12s%9s%13s%21s%18s%37s", decode(item.getAppName()),
						item.getAppVersion(), item.getOs(), item.getFileLength(),
						getDateFromTimestamp(item.getFileModTime()), item.getBuildTime(), item.getUuid()));
			}
		}
		sb.append(DIV);
		sb.append("\nTotal files: " + ((responseItems == null) ? "0" : responseItems.size()));
		return sb.toString();
	}

	@Override
	public void setResponseBody(String responseBody) {
		super.setResponseBody(responseBody);
		try {
			parseJson();
		} catch (IOException e) {
			errorText.append(JSON_PARSE_ERROR);
			errorText.append(e.toString() + "\n");
		}
	}

	private void parseJson() throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(responseBody);

		JsonNode responseNode = rootNode.path(LIST_OP_RESPONSE);
		this.dssOpStatus = responseNode.path(DSS_OP_STATUS).getTextValue();

		// Uses get, not path, because the null check below needs to know whether the key is
		// absent.
		JsonNode itemsNode = responseNode.get(FILE_ITEMS);
		ListResponseItem item;
		if (itemsNode != null && itemsNode.isArray()) {
			responseItems = new ArrayList<>(itemsNode.size());
			for (JsonNode obj : itemsNode) {
				item = new ListResponseItem();

				// These five keys are read with get and no null check, so every array element must
				// contain all of them.
				item.setAppName(obj.get(APP_NAME).asText());
				item.setAppVersion(obj.get(APP_VERSION).asText());
				item.setOs(obj.get(OS).asText());
				item.setFileLength(obj.get(FILE_LENGTH).asText());
				item.setFileModTime(obj.get(FILE_MOD_TIME).asText());
				// A build time that is absent or the number 0 becomes empty. toString renders a
				// text node with quotes, so a string "0" does not match and is kept.
				if (obj.get(BUILD_TIME) != null && !(obj.get(BUILD_TIME).toString().equalsIgnoreCase("0"))) {
					item.setBuildTime(obj.get(BUILD_TIME).asText());
				} else
					item.setBuildTime("");
				if (obj.get(UUID) != null) {
					item.setUuid(obj.get(UUID).asText());
				} else
					item.setUuid("");

				responseItems.add(item);
			}
		}
	}

	/**
	 * A timestamp of 1000 is one second after the epoch and is shown in the calendar's time zone.
	 * Non-numeric text makes Long.valueOf throw; the error is caught and the input is returned
	 * unchanged.
	 */
	String getDateFromTimestamp(String timestamp) {
		String date = timestamp;
		try {
			cal.setTimeInMillis(Long.valueOf(timestamp));
			// The format uses the calendar's time zone, the default from Calendar.getInstance, so
			// the shown time matches the zone the calendar uses.
			dateFormat.setTimeZone(cal.getTimeZone());
			date = dateFormat.format(cal.getTime());
		} catch (Exception e) {
			System.err.println("Unable to format timestamp " + timestamp);
		}
		return date;
	}

	public String getDssOpStatus() {
		return dssOpStatus;
	}

	public ArrayList<ListResponseItem> getResponseItems() {
		return responseItems;
	}
}
