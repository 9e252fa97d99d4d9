/*
 * Stand-in for the parts of the appliance service that notices, weather and surveys use, next to
 * SmartLinkService:
 * - the survey pages (enquete/v1/{type}/ja/index.html) built from the surveys kept here, each
 *   using the page contract of the app's survey screen: a global setParam(json), and answers sent
 *   through window.enqueteNative.sendEnqueteToNative({send_type, param}) after
 *   enqueteNative.showConfirmDialog({callback, title, message, positive, negative});
 * - the answers (POST smartlink/v1/enquete): stored per survey, terminal and appliance; a second
 *   answer is refused with 409, an answer to an ended survey with 410, and a withdrawal ("reset")
 *   removes the stored answer;
 * - the weather of an area (GET smartlink/v1/weather/{area}[/current]) from SmartLinkService's
 *   weather map; an area the service has no data for is answered with AREA "E0001", the service's
 *   code for an unknown observation area, but for the fallback area the app then asks for, which
 *   the service always knows: with nothing stored, that area is answered with empty readings.
 * Not the real service.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.CloudServer.Response;

public class NoticeHandlers {

    /** A survey: its title, question and choices; an ended survey takes no more answers. */
    public static class Survey {
        public final String type;
        public String title;
        public String question;
        public final List<String> choices = new ArrayList<>();
        public boolean ended;

        Survey(String type) {
            this.type = type;
        }
    }

    /** The area the app asks for when the service answers E0001. */
    static final String FALLBACK_AREA = "1000005";

    private final CloudServer server;
    /** Surveys by enquete type. */
    public final Map<String, Survey> surveys = new LinkedHashMap<>();
    /** Stored answers by "type/terminal_id/appliance_id": {terminal_id, appliance_id, answer}. */
    public final Map<String, JSONObject> answers = new LinkedHashMap<>();

    NoticeHandlers(CloudServer server) {
        this.server = server;
        addRoutes();
    }

    /** Adds (or replaces) a survey of a type. */
    public synchronized Survey addSurvey(String type, String title, String question, String... choices) {
        Survey survey = new Survey(type);
        survey.title = title;
        survey.question = question;
        for (String c : choices) survey.choices.add(c);
        surveys.put(type, survey);
        return survey;
    }

    private void addRoutes() {
        server.route("GET", "enquete/v1/{type}/ja/index.html", request -> {
            Survey survey = surveys.get(request.vars.get("type"));
            if (survey == null) return Response.error(404, "not_found");
            return Response.text(200, "text/html; charset=utf-8", page(survey));
        });
        server.route("POST", SmartLinkService.V1 + "enquete", server.withBearer((request, account) -> {
            JSONObject body = request.json();
            JSONObject answer = body.getJSONObject("answer");
            Survey survey = surveys.get(answer.optString("enquete_type"));
            if (survey == null) return Response.error(404, "not_found");
            String key = survey.type + "/" + body.optString("terminal_id") + "/" + body.optString("appliance_id");
            if ("reset".equals(answer.optString("send_type"))) {
                answers.remove(key);
                return Response.json(200, new JSONObject());
            }
            if (survey.ended) return Response.error(410, "enquete_ended");
            if (answers.containsKey(key)) return Response.error(409, "already_answered");
            answers.put(key, body);
            return Response.json(200, new JSONObject());
        }));
        server.route("GET", SmartLinkService.V1 + "weather/{area}", request -> weather(request.vars.get("area"), ""));
        server.route("GET", SmartLinkService.V1 + "weather/{area}/current",
                request -> weather(request.vars.get("area"), "/current"));
    }

    private Response weather(String area, String suffix) throws JSONException {
        JSONObject stored = server.smartLink.weather.get(area + suffix);
        if (stored == null && FALLBACK_AREA.equals(area)) {
            stored = new JSONObject().put("AREA", area).put("PointList", new JSONArray()).put("WeeklyList", new JSONArray());
        }
        return Response.json(200, stored != null ? stored : new JSONObject().put("AREA", "E0001"));
    }

    private static String js(String text) {
        return JSONObject.quote(text == null ? "" : text);
    }

    /**
     * The survey page. The app passes its parameters (enquete_type, enquete_title, send_date, ...)
     * to setParam once the page has loaded; they go back with the answer.
     */
    static String page(Survey survey) {
        StringBuilder choices = new StringBuilder();
        for (int i = 0; i < survey.choices.size(); i++) {
            choices.append("<label><input type=\"radio\" name=\"choice\" value=\"").append(i).append("\"> ")
                    .append(CloudServer.escape(survey.choices.get(i))).append("</label><br>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + CloudServer.escape(survey.title) + "</title></head>\n<body>\n"
                + "<h1>" + CloudServer.escape(survey.title) + "</h1>\n<p id=\"sent\"></p>\n"
                + "<p>" + CloudServer.escape(survey.question) + "</p>\n<form id=\"form\">\n" + choices + "</form>\n"
                + "<button id=\"answer\" onclick=\"confirmAnswer()\">Send</button>\n"
                + "<button id=\"reset\" onclick=\"send('reset', {})\">Withdraw my answer</button>\n"
                + "<script>\n"
                + "var params = {};\n"
                + "var choices = " + new JSONArray(survey.choices) + ";\n"
                + "function setParam(json) {\n"
                + "  params = JSON.parse(json);\n"
                + "  if (params.send_date_localized) document.getElementById('sent').textContent = params.send_date_localized;\n"
                + "}\n"
                + "function send(type, extra) {\n"
                + "  var param = {enquete_type: " + js(survey.type) + ", send_type: type, params: params};\n"
                + "  for (var k in extra) param[k] = extra[k];\n"
                + "  enqueteNative.sendEnqueteToNative(JSON.stringify({send_type: type, param: param}));\n"
                + "}\n"
                + "function confirmAnswer() {\n"
                + "  enqueteNative.showConfirmDialog(JSON.stringify({callback: 'onConfirm', title: " + js(survey.title)
                + ", message: 'Send this answer?', positive: 'Send', negative: 'Cancel'}));\n"
                + "}\n"
                + "function onConfirm(result) {\n"
                + "  if (result !== 'positive') return;\n"
                + "  var picked = document.querySelector('input[name=choice]:checked');\n"
                + "  if (!picked) return;\n"
                + "  send('answer', {choice: choices[picked.value]});\n"
                + "}\n"
                + "</script>\n</body></html>\n";
    }
}
