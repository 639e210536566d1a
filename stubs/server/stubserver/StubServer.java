/*
 * A stand-in for the office's REST server, for running and testing the app here. JDK only.
 *
 * State lives in memory, seeded from stubs/server/data.json; every answer is built from that state
 * and from what the app posted before. It listens on 127.0.0.1 only.
 *
 * Run:   java stubs/server/stubserver/StubServer.java [port [dataFile]]   (port 8080 by default;
 *        prints its base URL, then one line per request)
 * Tests: StubServer s = StubServer.start(0);   // 0 = a free port; data from stubs/server/data.json
 *        s.baseUrl() is "http://127.0.0.1:PORT/REST": set the app's base URL system property (see
 *        WebServiceTask.getBaseUrl) to it, and its error report URL to s.baseUrl() + "/reportserviceerror".
 *        s.data() is the root Map of the state and s.list(name) one of its lists. Requests are
 *        handled while holding the lock of s.data(), so change it under synchronized (s.data()) while
 *        the app runs. s.verbose(true) prints the request lines. s.stop() ends it.
 *
 * Seeded lists: users, states, counties, addresses, jobs, messages, licenseTypes, licenses,
 * serviceNotes, mailing, attempts, notes, photos, printQueue; the map versionEndDates
 * {platform: {versionName: "MM/dd/yyyy"}}.
 * Lists filled from the app's posts: attempts (ServiceAttempts), notes (AddNote), photos
 * (UploadServicePhoto), licenses (SaveUserServerLicenses), mailing (SaveMailingInformation), and
 * sentReports, activations, serviceDetails, signatures, messageConfirmations, signedAffidavits,
 * cancelledAffidavits, errorReports, requests (every request: Method, Path, Authorization, Body).
 * Jobs also get DeliveredAddressId/DeliveredFormJson (what GetSelectedJobs sent), ActivatedDate,
 * SentDate, ServiceDetails, ServiceDetailsSavedDate, Submitted. A job's MoveToAddressId becomes its
 * AddressId at the next GetJobUpdates that asks about it. JobServiceFormJson may be a string or an
 * object (sent as its JSON text).
 * Dates are read as "/Date(ms)/" or "MM/dd/yyyy[ HH:mm[:ss]]" and sent in the formats the app parses.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;

public final class StubServer {
    private static final String[] RECORDED = {"sentReports", "activations", "serviceDetails", "signatures",
            "messageConfirmations", "signedAffidavits", "cancelledAffidavits", "errorReports", "requests"};
    private static final String[] MAILING = {"DateId", "Date", "CityId", "City", "StateId", "State", "PointId", "Point",
            "TypeId", "Type", "NotaryId", "Notary", "StateOfResidenceId", "StateOfResidence"};
    private static final String HISTORY_DATE = "MM/dd/yyyy hh:mm:ss a", PHOTO_DATE = "MM/dd/yyyy HH:mm";

    private final HttpServer http;
    private final Map<String, Object> data;
    private volatile boolean verbose;

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Path.of(args[1]) : dataBesideSource());
        s.verbose(true);
        System.out.println(s.baseUrl());
    }

    public static StubServer start(int port) throws IOException {
        Path file = Path.of("stubs/server/data.json");
        return start(port, Files.exists(file) ? file : Path.of("data.json"));
    }

    @SuppressWarnings("unchecked")
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, (Map<String, Object>) Json.parse(Files.readString(dataFile)));
    }

    private StubServer(int port, Map<String, Object> data) throws IOException {
        this.data = data;
        for (String name : RECORDED) list(name);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private static Path dataBesideSource() {
        String src = System.getProperty("jdk.launcher.sourcefile");
        for (String part : System.getProperty("sun.java.command", "").split(" "))
            if (src == null && part.endsWith("StubServer.java")) src = part;
        Path beside = src == null ? null : Path.of(src).toAbsolutePath().getParent().getParent().resolve("data.json");
        return beside != null && Files.exists(beside) ? beside : Path.of("stubs/server/data.json");
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/REST"; }

    public void stop() { http.stop(0); }

    public Map<String, Object> data() { return data; }

    public StubServer verbose(boolean on) { verbose = on; return this; }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String name) {
        synchronized (data) { return (List<Map<String, Object>>) data.computeIfAbsent(name, k -> new ArrayList<>()); }
    }

    // ---- HTTP ----

    private record Reply(int code, String type, byte[] body) {}

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() { return new Reply(200, "text/plain", new byte[0]); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (data) { r = route(method, path, body, ex.getRequestHeaders().getFirst("Authorization")); }
        } catch (Fail f) {
            r = new Reply(f.code, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            r = new Reply(500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        if (verbose) System.out.println(method + " " + path + " -> " + r.code());
    }

    private Reply route(String method, String path, String body, String auth) {
        Object in = null;
        boolean bad = false;
        if (!body.isBlank()) try { in = Json.parse(body); } catch (IllegalArgumentException e) { bad = true; }
        list("requests").add(map("Method", method, "Path", path, "Authorization", auth, "Body", bad ? body : in));
        boolean post = method.equals("POST");
        if (post && in == null) throw new Fail(400, "Bad JSON");
        if (post && (path.endsWith("/reportserviceerror") || path.endsWith("/reportserviceerror.php"))) {
            Map<String, Object> report = map("ReceivedOn", now());
            report.putAll(obj(in));
            list("errorReports").add(report);
            return ok();
        }
        if (!path.startsWith("/REST/")) throw new Fail(404, "Not found");
        String[] p = path.substring(6).split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        if (p.length < 2) throw new Fail(404, "Not found");
        String[] a = Arrays.copyOfRange(p, 2, p.length);
        if (p[0].equalsIgnoreCase("Authentication.svc") && p[1].equalsIgnoreCase("IsAuthenticated") && a.length == 3 && !post)
            return isAuthenticated(a[1], a[2]);
        if (!p[0].equalsIgnoreCase("ProcessServerOffice.svc")) throw new Fail(404, "Not found");
        switch ((method + " " + p[1] + "/" + a.length).toLowerCase(Locale.ROOT)) {
            case "get getuser/1": return getUser(a[0]);
            case "get getversionenddate/2": return versionEndDate(a[0], a[1]);
            case "get getserverlicensetypes/0": return licenseTypes();
            case "get getuserserverlicenses/1": return userLicenses(id(a[0]));
            case "post saveuserserverlicenses/0": return saveLicenses(arr(in));
            case "get counties/0": return counties();
            case "post usersignatures/0": return saveSignature(obj(in));
            case "post changepin/0": return pin(obj(in), true);
            case "post validatepin/0": return pin(obj(in), false);
            case "get getalljobids/1": return allJobIds(id(a[0]));
            case "post getselectedjobs/0": return selectedJobs(obj(in));
            case "post getjobupdates/0": return jobUpdates(obj(in));
            case "post users/2": if (a[1].equalsIgnoreCase("ServiceAttempts")) return serviceAttempt(id(a[0]), obj(in)); break;
            case "post markasactivated/0": return mark(arr(in), true);
            case "post markassent/0": return mark(arr(in), false);
            case "post getservicenotes/0": return serviceNotes(arr(in));
            case "get getmessages/1": return messages(id(a[0]));
            case "post confirmmessage/0": return confirmMessage(obj(in));
            case "post addnote/0": return addNote(obj(in));
            case "post saveservicedetails/0": return serviceDetails(obj(in), false);
            case "post submitservicedetails/0": return serviceDetails(obj(in), true);
            case "post uploadservicephoto/0": return uploadPhoto(obj(in));
            case "get getphoto/2": return photo(id(a[0]), id(a[1]));
            case "get getphotouploadhistory/1": return photoHistory(id(a[0]));
            case "get getmailinginformation/1": return mailing(id(a[0]));
            case "post savemailinginformation/0": return saveMailing(obj(in));
            case "post getattemptshistory/0": return attemptsHistory(obj(in));
            case "get getaddressattemptshistory/2": return addressHistory(id(a[0]), id(a[1]));
            case "get printqueue/1": return printQueue(id(a[0]));
            case "get printqueue/2": if (a[0].equalsIgnoreCase("Document")) return document(id(a[1])); break;
            case "post printqueue/2":
                if (a[0].equalsIgnoreCase("Sign")) return affidavit(id(a[1]), obj(in), true);
                if (a[0].equalsIgnoreCase("Cancel")) return affidavit(id(a[1]), obj(in), false);
                break;
            default: break;
        }
        throw new Fail(404, "Not found");
    }

    // ---- users, versions, licences, counties ----

    private Reply isAuthenticated(String name, String password) {
        Map<String, Object> u = userByName(name);
        return json(u != null && str(u.get("Password")).equals(password));
    }

    private Reply getUser(String name) {
        Map<String, Object> u = userByName(name);
        if (u == null) throw new Fail(404, "No such user");
        return json(map("FirstName", str(u.get("FirstName")), "LastName", str(u.get("LastName")), "UserId", u.get("UserId"),
                "ServerId", n0(u.get("ServerId")), "Roles", u.get("Roles") == null ? List.of() : u.get("Roles"),
                "IsESignSetup", bool(u.get("IsESignSetup"))));
    }

    private Reply versionEndDate(String platform, String version) {
        Object date = data.get("versionEndDates") instanceof Map<?, ?> m && m.get(platform) instanceof Map<?, ?> v ? v.get(version) : null;
        return json(str(date).isBlank() ? null : fmt(date, "MM/dd/yyyy"));
    }

    private Reply licenseTypes() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : list("licenseTypes"))
            out.add(map("Id", t.get("Id"), "Type", str(t.get("Type")), "IsNumberRequired", bool(t.get("IsNumberRequired")),
                    "Archived", bool(t.get("Archived"))));
        return json(out);
    }

    private Reply userLicenses(long userId) {
        user(userId);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : list("licenses"))
            if (is(l.get("UserId"), userId) && !bool(l.get("Archived")))
                out.add(map("Id", l.get("Id"), "ServerLicenseTypeId", n0(l.get("ServerLicenseTypeId")), "Number", str(l.get("Number")),
                        "Name", str(l.get("Name")), "IsDefault", bool(l.get("IsDefault")), "Archived", false,
                        "RegistrationStateId", l.get("RegistrationStateId"), "RegistrationCountyId", l.get("RegistrationCountyId"),
                        "NotaryCounty", l.get("NotaryCounty")));
        return json(out);
    }

    private Reply saveLicenses(List<Object> items) {
        List<Map<String, Object>> posted = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> l = obj(o);
            user(num(l.get("UserId")));
            posted.add(l);
        }
        for (Map<String, Object> l : posted) {
            long id = l.get("Id") == null ? 0 : num(l.get("Id"));
            Map<String, Object> stored = id > 0 ? find("licenses", "Id", id) : null;
            if (stored == null) {
                stored = map("Id", id > 0 ? id : nextId("licenses", "Id"));
                list("licenses").add(stored);
            }
            for (String k : new String[] {"UserId", "ServerLicenseTypeId", "Name", "Number", "IsDefault", "Archived",
                    "RegistrationStateId", "RegistrationCountyId", "NotaryCounty"})
                stored.put(k, l.get(k));
        }
        return ok();
    }

    private Reply counties() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list("counties")) {
            Map<String, Object> s = find("states", "Id", num(c.get("StateId")));
            if (s != null)
                out.add(map("Id", c.get("Id"), "Name", str(c.get("Name")), "State", map("Id", s.get("Id"), "Name", str(s.get("Name")))));
        }
        return json(out);
    }

    private Reply saveSignature(Map<String, Object> in) {
        Map<String, Object> u = user(num(in.get("UserId")));
        if (str(in.get("ImageBase64")).isBlank()) throw new Fail(400, "ImageBase64 missing");
        long id = nextId("signatures", "UserSignatureId");
        list("signatures").add(map("UserSignatureId", id, "UserId", u.get("UserId"), "ImageBase64", in.get("ImageBase64"), "SavedOn", now()));
        u.put("SignatureId", id);
        if (!str(u.get("PIN")).isEmpty()) u.put("IsESignSetup", true);
        return json(map("UserSignatureId", id));
    }

    private Reply pin(Map<String, Object> in, boolean change) {
        Map<String, Object> u = user(num(in.get("UserId")));
        String pin = str(in.get("PIN"));
        if (pin.isBlank()) throw new Fail(400, "PIN missing");
        if (!change) {
            if (!pinMatches(u, pin)) return json(false);
        } else {
            u.put("PIN", pin);
            if (u.get("SignatureId") != null) u.put("IsESignSetup", true);
        }
        return ok();
    }

    private static void checkPin(Map<String, Object> u, Object pin) {
        if (!pinMatches(u, pin)) throw new Fail(403, "Invalid PIN");
    }

    private static boolean pinMatches(Map<String, Object> u, Object pin) {
        return !str(u.get("PIN")).isEmpty() && str(u.get("PIN")).equals(str(pin));
    }

    // ---- jobs ----

    private Reply allJobIds(long userId) {
        user(userId);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> j : list("jobs")) if (is(j.get("UserId"), userId) && open(j)) out.add(j.get("JobId"));
        return json(out);
    }

    private Reply selectedJobs(Map<String, Object> in) {
        long userId = num(in.get("UserId"));
        user(userId);
        Map<Long, List<Object>> byAddress = new LinkedHashMap<>();
        for (Object id : arr(in.get("Jobs"))) {
            Map<String, Object> j = find("jobs", "JobId", num(id));
            if (j == null || !is(j.get("UserId"), userId) || !open(j)) continue;
            byAddress.computeIfAbsent(num(j.get("AddressId")), k -> new ArrayList<>()).add(map("JobId", j.get("JobId"),
                    "DefendantId", n0(j.get("DefendantId")), "DefendantName", str(j.get("DefendantName")),
                    "FileNumber", str(j.get("FileNumber")), "StatusId", n0(j.get("StatusId")), "AssignDate", wcf(j.get("AssignDate")),
                    "CaseId", n0(j.get("CaseId")), "JobCaseId", n0(j.get("JobCaseId")), "IsCorporate", bool(j.get("IsCorporate")),
                    "ActivatedDate", wcf(j.get("ActivatedDate")), "CaseState", str(j.get("CaseState")),
                    "CaseCounty", str(j.get("CaseCounty")), "JobServiceFormJson", formText(j)));
            j.put("DeliveredAddressId", j.get("AddressId"));
            j.put("DeliveredFormJson", formText(j));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> e : byAddress.entrySet()) {
            Map<String, Object> a = find("addresses", "AddressId", e.getKey());
            if (a == null) a = map();
            out.add(map("AddressId", e.getKey(), "JobAddressId", a.getOrDefault("JobAddressId", e.getKey()),
                    "Address1", str(a.get("Address1")), "Address2", str(a.get("Address2")), "City", str(a.get("City")),
                    "State", str(a.get("State")), "Zip", str(a.get("Zip")), "IsExpedited", bool(a.get("IsExpedited")),
                    "Defendants", e.getValue()));
        }
        return json(out);
    }

    private Reply jobUpdates(Map<String, Object> in) {
        long userId = num(in.get("UserId"));
        List<Object> out = new ArrayList<>();
        for (Object id : arr(in.get("Jobs"))) {
            Map<String, Object> j = find("jobs", "JobId", num(id)), u = map("JobId", num(id));
            out.add(u);
            // Unknown, reassigned, archived and submitted jobs are all gone for this user.
            if (j == null || !is(j.get("UserId"), userId) || !open(j)) { u.put("Archived", true); continue; }
            if (j.get("MoveToAddressId") != null) j.put("AddressId", j.remove("MoveToAddressId"));
            Object delivered = j.get("DeliveredAddressId");
            if (delivered == null || num(delivered) != num(j.get("AddressId"))) u.put("AddressId", j.get("AddressId"));
            u.put("Archived", false);
            if (!str(j.get("ActivatedDate")).isBlank()) u.put("ActivatedDate", wcf(j.get("ActivatedDate")));
            String form = formText(j);
            if (!form.isEmpty() && !form.equals(j.get("DeliveredFormJson"))) {
                u.put("JobServiceForm", form);
                j.put("DeliveredFormJson", form);
            }
            if (j.get("ServiceDetails") instanceof List<?> details && !details.isEmpty()) {
                List<Object> pairs = new ArrayList<>();
                for (Object d : details) pairs.add(map("Key", str(obj(d).get("Key")), "Value", str(obj(d).get("Value"))));
                u.put("ServiceDetails", pairs);
                u.put("ServiceDetailsSavedDate", wcf(j.get("ServiceDetailsSavedDate")));
                u.put("JobServiceFormCreatedDate", wcf(j.getOrDefault("JobServiceFormCreatedDate", j.get("AssignDate"))));
            }
        }
        return json(out);
    }

    private Reply serviceAttempt(long userId, Map<String, Object> in) {
        user(userId);
        Object localId = in.get("LocalId");
        String on = str(in.get("AttemptedOn"));
        ms(on);
        for (Map<String, Object> a : list("attempts")) // a repeated post of the same attempt gets the same id
            if (is(a.get("UserId"), userId) && str(a.get("LocalId")).equals(str(localId)) && str(a.get("AttemptedOn")).equals(on))
                return json(map("Id", a.get("Id")));
        long id = nextId("attempts", "Id");
        list("attempts").add(map("Id", id, "UserId", userId, "LocalId", localId, "AttemptedOn", on, "JobIds", new ArrayList<>(),
                "ReceivedOn", now()));
        return json(map("Id", id));
    }

    private Reply mark(List<Object> items, boolean activated) {
        List<Map<String, Object>> posted = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> m = obj(o);
            num(m.get("JobId"));
            num(m.get("UserId"));
            if (!str(m.get("StateChangedDate")).isBlank()) ms(m.get("StateChangedDate"));
            posted.add(m);
        }
        for (Map<String, Object> m : posted) {
            Map<String, Object> record = new LinkedHashMap<>(m);
            record.put("ReceivedOn", now());
            list(activated ? "activations" : "sentReports").add(record);
            Map<String, Object> j = find("jobs", "JobId", num(m.get("JobId")));
            Object date = str(m.get("StateChangedDate")).isBlank() ? now() : m.get("StateChangedDate");
            if (j != null && activated && str(j.get("ActivatedDate")).isBlank()) j.put("ActivatedDate", date);
            if (j != null && !activated) j.put("SentDate", date);
        }
        return ok();
    }

    private Reply serviceNotes(List<Object> states) {
        Set<String> wanted = new HashSet<>();
        for (Object s : states) wanted.add(str(s).toUpperCase(Locale.ROOT));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : list("serviceNotes")) {
            String state = str(n.get("State"));
            if (state.isEmpty() || wanted.contains(state.toUpperCase(Locale.ROOT)))
                out.add(map("ServiceNoteType", str(n.get("ServiceNoteType")), "DisplayOrder", n0(n.get("DisplayOrder")),
                        "State", state.isEmpty() ? null : state, "NoteText", str(n.get("NoteText"))));
        }
        return json(out);
    }

    private Reply addNote(Map<String, Object> in) {
        user(num(in.get("UserId")));
        Map<String, Object> note = map("Id", nextId("notes", "Id"));
        note.putAll(in);
        note.put("ReceivedOn", now());
        list("notes").add(note);
        return ok();
    }

    private Reply serviceDetails(Map<String, Object> in, boolean submit) {
        Map<String, Object> job = need("jobs", "JobId", num(obj(in.get("Assignment")).get("JobId")));
        List<Object> values = arr(in.get("WorkSelectedValues"));
        for (Object v : values) obj(v);
        Map<String, Object> record = map("Id", nextId("serviceDetails", "Id"), "Submitted", submit);
        record.putAll(in);
        record.put("ReceivedOn", now());
        list("serviceDetails").add(record);
        job.put("ServiceDetails", values);
        job.put("ServiceDetailsSavedDate", now());
        if (submit) job.put("Submitted", true);
        return ok();
    }

    // ---- photos and attempt history ----

    private Reply uploadPhoto(Map<String, Object> in) {
        need("jobs", "JobId", num(in.get("JobId")));
        user(num(in.get("UserId")));
        if (str(in.get("PhotoBase64")).isBlank()) throw new Fail(400, "PhotoBase64 missing");
        long id = nextId("photos", "JobServicePhotoId");
        Map<String, Object> photo = map("JobServicePhotoId", id);
        photo.putAll(in);
        photo.put("PhotoSubmittedOn", now());
        list("photos").add(photo);
        return json(map("JobServicePhotoId", id));
    }

    private Reply photo(long userId, long photoId) {
        Map<String, Object> p = need("photos", "JobServicePhotoId", photoId);
        if (!is(p.get("UserId"), userId)) throw new Fail(404, "No such photo");
        return new Reply(200, "text/plain; charset=utf-8", str(p.get("PhotoBase64")).getBytes(StandardCharsets.UTF_8));
    }

    private Reply photoHistory(long userId) {
        user(userId);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : list("photos")) {
            if (!is(p.get("UserId"), userId)) continue;
            Map<String, Object> j = find("jobs", "JobId", num(p.get("JobId")));
            if (j == null) j = map();
            Map<String, Object> a = j.get("AddressId") == null ? null : find("addresses", "AddressId", num(j.get("AddressId")));
            if (a == null) a = map();
            out.add(map("JobServicePhotoId", p.get("JobServicePhotoId"), "CaseId", n0(j.get("CaseId")), "FileNumber", str(j.get("FileNumber")),
                    "AddressId", n0(j.get("AddressId")), "Address1", str(a.get("Address1")), "Address2", a.get("Address2"),
                    "AddressCity", str(a.get("City")), "AddressState", str(a.get("State")), "AddressZip", str(a.get("Zip")),
                    "PhotoSubmittedOn", fmt(p.get("PhotoSubmittedOn"), PHOTO_DATE), "PhotoTakenOn", fmt(p.get("PhotoTakenOn"), PHOTO_DATE),
                    "Latitude", str(p.get("Latitude")), "Longitude", str(p.get("Longitude")), "TrustIt", str(p.get("TrustIt"))));
        }
        return json(out);
    }

    private Reply attemptsHistory(Map<String, Object> in) {
        user(num(in.get("UserId")));
        List<Long> ids = new ArrayList<>();
        for (Object id : arr(in.get("Jobs"))) ids.add(num(id));
        return json(history(ids));
    }

    private Reply addressHistory(long userId, long addressId) {
        user(userId);
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> j : list("jobs"))
            if (is(j.get("UserId"), userId) && is(j.get("AddressId"), addressId)) ids.add(num(j.get("JobId")));
        return json(history(ids));
    }

    /** [{"JobId","Attempts":[{"Id","AttemptedOn","JobCaseIds","AttemptNote","ServicePhotoIds"}]}], oldest attempt first. */
    private List<Object> history(List<Long> jobIds) {
        List<Map<String, Object>> attempts = new ArrayList<>(list("attempts"));
        attempts.sort(Comparator.comparingLong(a -> str(a.get("AttemptedOn")).isBlank() ? 0 : ms(a.get("AttemptedOn"))));
        List<Object> out = new ArrayList<>();
        for (long jobId : jobIds) {
            if (find("jobs", "JobId", jobId) == null) continue;
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> a : attempts) {
                Set<Long> jobs = jobsOf(a);
                if (!jobs.contains(jobId)) continue;
                List<Object> jobCaseIds = new ArrayList<>(), photoIds = new ArrayList<>();
                for (long id : jobs) {
                    Map<String, Object> j = find("jobs", "JobId", id);
                    if (j != null && j.get("JobCaseId") != null) jobCaseIds.add(j.get("JobCaseId"));
                }
                StringJoiner note = new StringJoiner("; ");
                for (Map<String, Object> n : list("notes")) if (sameId(n.get("ServiceAttemptId"), a.get("Id"))) note.add(str(n.get("Note")));
                for (Map<String, Object> p : list("photos"))
                    if (sameId(p.get("ServiceAttemptId"), a.get("Id"))) photoIds.add(p.get("JobServicePhotoId"));
                items.add(map("Id", a.get("Id"), "AttemptedOn", fmt(a.get("AttemptedOn"), HISTORY_DATE), "JobCaseIds", jobCaseIds,
                        "AttemptNote", note.toString(), "ServicePhotoIds", photoIds));
            }
            out.add(map("JobId", jobId, "Attempts", items));
        }
        return out;
    }

    /** The jobs an attempt covers: its own JobIds plus those of the notes, photos and service details sent for it. */
    private Set<Long> jobsOf(Map<String, Object> attempt) {
        Object id = attempt.get("Id");
        Set<Long> jobs = new TreeSet<>();
        addIds(jobs, attempt.get("JobIds"));
        for (Map<String, Object> n : list("notes")) {
            if (!sameId(n.get("ServiceAttemptId"), id)) continue;
            if (n.get("JobIds") != null) addIds(jobs, n.get("JobIds"));
            else for (Map<String, Object> j : list("jobs")) if (sameId(j.get("CaseId"), n.get("CaseId"))) jobs.add(num(j.get("JobId")));
        }
        for (Map<String, Object> p : list("photos")) if (sameId(p.get("ServiceAttemptId"), id)) addIds(jobs, List.of(p.get("JobId")));
        for (Map<String, Object> d : list("serviceDetails"))
            if (sameId(d.get("ServiceAttemptId"), id) && d.get("Assignment") instanceof Map<?, ?> as) addIds(jobs, List.of(as.get("JobId")));
        return jobs;
    }

    private static void addIds(Set<Long> into, Object ids) {
        if (ids instanceof List<?> l) for (Object o : l) if (lng(o) != null) into.add(lng(o));
    }

    // ---- messages, mailing information, print queue ----

    private Reply messages(long userId) {
        user(userId);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : list("messages"))
            if (is(m.get("UserId"), userId))
                out.add(map("Id", m.get("Id"), "RowNumber", n0(m.get("RowNumber")), "CommunicationText", str(m.get("CommunicationText"))));
        return json(out);
    }

    private Reply confirmMessage(Map<String, Object> in) {
        long userId = num(in.get("UserId")), messageId = num(in.get("MessageId"));
        Map<String, Object> m = need("messages", "Id", messageId);
        if (!is(m.get("UserId"), userId)) throw new Fail(404, "No such message");
        m.put("Confirmed", true);
        m.put("ConfirmedOn", now());
        list("messageConfirmations").add(map("UserId", userId, "MessageId", messageId, "ConfirmedOn", m.get("ConfirmedOn")));
        return ok();
    }

    private Reply mailing(long userId) {
        user(userId);
        Map<String, Object> m = need("mailing", "UserId", userId), out = map();
        for (String k : MAILING) out.put(k, k.endsWith("Id") ? n0(m.get(k)) : str(m.get(k)));
        return json(out);
    }

    private Reply saveMailing(Map<String, Object> in) {
        long userId = num(in.get("UserId"));
        user(userId);
        for (String k : MAILING) if (k.endsWith("Id") && in.get(k) != null) num(in.get(k));
        Map<String, Object> m = map("UserId", userId);
        for (String k : MAILING) m.put(k, in.get(k));
        list("mailing").remove(find("mailing", "UserId", userId));
        list("mailing").add(m);
        return ok();
    }

    private Reply printQueue(long userId) {
        user(userId);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : list("printQueue"))
            if (is(e.get("UserId"), userId)) out.add(map("JobAssignmentId", e.get("JobAssignmentId"), "Label", str(e.get("Label"))));
        return json(out);
    }

    private Reply document(long jobAssignmentId) {
        Map<String, Object> e = need("printQueue", "JobAssignmentId", jobAssignmentId);
        return new Reply(200, "application/pdf", Base64.getMimeDecoder().decode(str(e.get("DocumentBase64"))));
    }

    private Reply affidavit(long jobAssignmentId, Map<String, Object> in, boolean sign) {
        Map<String, Object> e = need("printQueue", "JobAssignmentId", jobAssignmentId);
        Map<String, Object> u = user(num(in.get("UserId")));
        if (!is(e.get("UserId"), num(in.get("UserId")))) throw new Fail(403, "Not this user's affidavit");
        if (sign) checkPin(u, in.get("PIN"));
        list("printQueue").remove(e);
        Map<String, Object> record = map("JobAssignmentId", jobAssignmentId, "UserId", u.get("UserId"), "Label", e.get("Label"));
        if (sign) record.putAll(map("Latitude", in.get("Latitude"), "Longitude", in.get("Longitude"), "SignedOn", now()));
        else record.putAll(map("PIN", in.get("PIN"), "CancelledOn", now()));
        list(sign ? "signedAffidavits" : "cancelledAffidavits").add(record);
        return ok();
    }

    // ---- state helpers ----

    private Map<String, Object> user(long userId) { return need("users", "UserId", userId); }

    private Map<String, Object> userByName(String name) {
        for (Map<String, Object> u : list("users")) if (str(u.get("UserName")).equalsIgnoreCase(name)) return u;
        return null;
    }

    private Map<String, Object> find(String listName, String key, long value) {
        for (Map<String, Object> m : list(listName)) if (is(m.get(key), value)) return m;
        return null;
    }

    private Map<String, Object> need(String listName, String key, long value) {
        Map<String, Object> m = find(listName, key, value);
        if (m == null) throw new Fail(404, "No " + key + " " + value + " in " + listName);
        return m;
    }

    private long nextId(String listName, String key) {
        long max = 0;
        for (Map<String, Object> m : list(listName)) if (lng(m.get(key)) != null) max = Math.max(max, lng(m.get(key)));
        return max + 1;
    }

    private static boolean open(Map<String, Object> job) { return !bool(job.get("Archived")) && !bool(job.get("Submitted")); }

    private static String formText(Map<String, Object> job) {
        Object form = job.get("JobServiceFormJson");
        return form == null ? "" : form instanceof String s ? s : Json.write(form);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new Fail(400, "Expected a JSON object");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> arr(Object o) {
        if (o instanceof List) return (List<Object>) o;
        throw new Fail(400, "Expected a JSON array");
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static Object n0(Object o) { return o == null ? 0L : o; }

    private static boolean bool(Object o) { return Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(str(o)); }

    private static Long lng(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return o == null ? null : Long.parseLong(str(o).trim()); } catch (NumberFormatException e) { return null; }
    }

    private static long num(Object o) {
        Long v = lng(o);
        if (v == null) throw new Fail(400, "Not a number: " + o);
        return v;
    }

    private static long id(String segment) {
        Long v = lng(segment);
        if (v == null) throw new Fail(404, "Not found");
        return v;
    }

    private static boolean is(Object o, long value) { return Objects.equals(lng(o), value); }

    private static boolean sameId(Object a, Object b) { return lng(a) != null && lng(a).equals(lng(b)); }

    // ---- dates ----

    private static String now() { return "/Date(" + System.currentTimeMillis() + ")/"; }

    /** "/Date(ms[+-hhmm])/", "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm[:ss]" or "MM/dd/yyyy" to epoch ms. */
    private static long ms(Object v) {
        if (v instanceof Number n) return n.longValue();
        String s = str(v).trim();
        if (s.startsWith("/Date(") && s.endsWith(")/")) {
            String c = s.substring(6, s.length() - 2);
            int offset = Math.max(c.indexOf('+', 1), c.indexOf('-', 1));
            Long t = lng(offset > 0 ? c.substring(0, offset) : c);
            if (t != null) return t;
        }
        for (String pattern : new String[] {HISTORY_DATE, "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d.getTime();
        }
        throw new Fail(400, "Bad date: " + s);
    }

    /** The date as "/Date(ms)/", or null when there is none. */
    private static String wcf(Object v) { return str(v).isBlank() ? null : "/Date(" + ms(v) + ")/"; }

    /** The date in the given pattern, or "" when there is none. */
    private static String fmt(Object v, String pattern) {
        return str(v).isBlank() ? "" : new SimpleDateFormat(pattern, Locale.US).format(new Date(ms(v)));
    }

    // ---- JSON: Map, List, String, Long/Double, Boolean, null ----

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.error();
            return v;
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private IllegalArgumentException error() { return new IllegalArgumentException("Bad JSON at " + i); }

        private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw error(); }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw error();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?(0|[1-9]\\d*)") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error();
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> {
                        if ("\"\\/".indexOf(e) < 0) throw error();
                        b.append(e);
                    }
                }
            }
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                String sep = "";
                for (Object o : c) { b.append(sep); write(o, b); sep = ","; }
                b.append(']');
            } else if (v == null || v instanceof Double d && (d.isNaN() || d.isInfinite())) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(String.valueOf(v), b);
            }
        }

        /** Escapes "/" as "\/" like the office's server does (the app's version-date parser expects it). */
        private static void quote(String text, StringBuilder b) {
            b.append('"');
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '/' -> b.append("\\/");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                    }
                }
            }
            b.append('"');
        }
    }
}
