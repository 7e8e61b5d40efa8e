// The stub CRM server's check-in and check-out (a stand-in for the real CRM back end): a check-in adds
// an Attendance record of the user with the server's time and the position the app reports, late after
// the company's start of work; a check-out completes the day's record with its time, position and the
// hours worked, left early before the end of work (seed: seed/attendance.json).
package com.velnorel.stubserver;

import java.util.Map;

public class AttendanceApi implements CrmStubServer.Api {

	@Override
	public void register(CrmStubServer s) {
		s.on("attendance/saveAttendance", this::save);
	}

	/** attendance/saveAttendance: signType "signIn" or "signOut", position, lngLat. */
	private Object save(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String now = Data.now();
		Map<String, Object> hours = data.map("attendanceRules");
		if ("signOut".equals(req.param("signType"))) {
			Map<String, Object> day = null;
			for (Map<String, Object> rec : data.records("Attendance")) {
				if (user.get("id").equals(rec.get("createdBy")) && RecordQuery.text(rec.get("createdOn")).startsWith(now.substring(0, 10))) {
					day = rec;
				}
			}
			if (day == null) {
				throw new CrmStubServer.ApiError(data.text("noCheckInToday", "no check-in today"));
			}
			long worked = EventApi.millis(now) - EventApi.millis(day.get("startWorkTime"));
			day.put("endWorkTime", now);
			day.put("workOffPosition", req.param("position", ""));
			day.put("workOffLngLat", req.param("lngLat", ""));
			day.put("workTime", String.format("%.1f", worked / 3600000.0));
			if ("0".equals(day.get("status")) && now.substring(11).compareTo(RecordQuery.text(hours.get("workEnd"))) < 0) {
				day.put("status", "2");
			}
			return CrmStubServer.ok(data.text("checkedOut", "checked out"));
		}
		Map<String, Object> unit = Data.find(data.list("businessUnits"), "id", user.get("businessUnitId"));
		data.insert("Attendance", CrmStubServer.map("createdOn", now, "createdBy", user.get("id"),
				"owningBusinessUnit", unit != null ? unit.get("name") : "", "startWorkTime", now,
				"workOnPosition", req.param("position", ""), "workOnLngLat", req.param("lngLat", ""),
				"status", now.substring(11).compareTo(RecordQuery.text(hours.get("workStart"))) > 0 ? "1" : "0"));
		return CrmStubServer.ok(data.text("checkedIn", "checked in"));
	}
}
