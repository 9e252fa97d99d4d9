/*
 * Holds one deferred server request and runs it only after a fresh login, while passing other
 * responses to a wrapped callback. Each start method wraps its arguments in a Request subclass and
 * stores it as the single pending request, then returns 0 without sending anything. When an error
 * with LOGIN_REQUIRED arrives, onError3 records the failed path and sends a login whose answer
 * comes back to this object. On a successful login, onComplete runs the stored request, and that
 * request reports straight to its own callback. Errors that cannot be retried this way are turned
 * into GENERIC_ERROR for the recorded path.
 */
package app.sytalin;

import app.sytalin.HttpApiClient.ResponseCallback;
import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONArray;
import org.json.JSONObject;

import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;

public class RequestDispatcher implements HttpApiClient.ResponseCallback {
   /**
    * Receives every forwarded response and error, including the GENERIC_ERROR raised when a login
    * retry fails.
    */
   private HttpApiClient.ResponseCallback callback;
   /**
    * Only one request is kept; each start call overwrites the previous one, whether or not it was
    * ever run.
    */
   private RequestDispatcher.Request pendingRequest;
   /**
    * Set when a login-required error starts a login; while it is true, a further login-required
    * error or any login failure is reported as GENERIC_ERROR instead of starting another login.
    */
   private boolean loginPending;
   /**
    * Path of the request that needed the login, reused as the path of the GENERIC_ERROR report.
    */
   String pendingPath;

   public RequestDispatcher(HttpApiClient.ResponseCallback callback) {
      this.pendingRequest = null;
      this.callback = callback;
      this.loginPending = false;
      this.pendingPath = null;
   }

   /**
    * Requires that a start method has already stored a request; the returned code is whatever the
    * chosen API call returns.
    */
   private int execute(RequestDispatcher.Request request) {
      return request.execute();
   }

   /**
    * Falls back to loading the stored account when none is cached. The login's callback is this
    * dispatcher, so its success or failure returns to onComplete or onError3 below.
    */
   private void sendLoginRequest() {
      ApplianceInfo current = AppModel.getInstance().getAccountInfo();
      ApplianceInfo account = current;
      if(current == null) {
         account = AppModel.getInstance().loadCurrentAccountInfo();
      }

      TagValue terminal = AppModel.getInstance().getAppInfo();
      String address = account.getAddress();
      AppModel.getInstance().getSpecRepository().loginWithTerminalAppId(terminal, address, this);
   }

   /**
    * Example: with loginPending false, code LOGIN_REQUIRED on "device/x" starts a login; if the
    * login path then fails, the wrapped callback gets GENERIC_ERROR with code -1 for "device/x".
    */
   @Override
   public void onError3(String path, int code, String message) {
      if(this.loginPending || code != ErrorCodes.LOGIN_REQUIRED || path.compareTo("setting/login/") == 0) {
         // Reached when a login is already pending, when the error is not LOGIN_REQUIRED, or when
         // the login itself failed.
         if(this.loginPending && (code == ErrorCodes.LOGIN_REQUIRED || path.compareTo("setting/login/") == 0)) {
            this.callback.onError3(this.pendingPath, -1, ErrorCodes.GENERIC_ERROR);
            return;
         }

         // Any other error passes through unchanged, including a login failure seen while no login
         // is pending.
         this.callback.onError3(path, code, message);
         return;
      }

      // Log in once more; the pending request runs when the login completes
      this.loginPending = true;
      this.pendingPath = path;
      this.sendLoginRequest();
   }

   /**
    * A login response is not passed on; it only triggers the pending request, whose own callback
    * receives that request's answer.
    */
   @Override
   public void onComplete(String path, JSONObject response) {
      if(path.compareTo("setting/login/") == 0) {
         this.execute(this.pendingRequest);
         return;
      }

      this.callback.onComplete(path, response);
   }

   /**
    * Queues a device-info read for the box; like every start method below, it returns 0 and sends
    * nothing until a login completes.
    */
   public int startBasic(BoxId boxId, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.BasicRequest(boxId, terminal, callback);
      return 0;
   }

   /**
    * Queues a terminal registration carrying the three strings, the object and the array
    * unchanged.
    */
   public int startFullRequest(TagValue terminal, String path, String field1, String field2, String field3, JSONObject data, JSONArray collection, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.FullRequest(terminal, path, field1, field2, field3, data, collection, callback);
      return 0;
   }

   /**
    * Queues a terminal read for the box, filtered by name.
    */
   public int startNamedPair(BoxId boxId, TagValue terminal, String name, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.NamedPairRequest(boxId, terminal, name, callback);
      return 0;
   }

   /**
    * Queues a temporary-box registration with the given JSON body.
    */
   public int startBody(TagValue terminal, JSONObject data, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.BodyRequest2(terminal, data, callback);
      return 0;
   }

   /**
    * Queues deletion of the given box.
    */
   public int startBodyRequest(BoxId boxId, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.BodyRequest(boxId, terminal, callback);
      return 0;
   }

   /**
    * Queues a property read whose flag is passed through unchanged.
    */
   public int startFlag(BoxId boxId, TagValue terminal, String path, String name, boolean flag, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.FlagRequest(boxId, terminal, path, name, flag, callback);
      return 0;
   }

   /**
    * Queues an update of the device at the given index.
    */
   public int startIndex(BoxId boxId, TagValue terminal, int index, DeviceInfo data, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.IndexedRequest(boxId, terminal, index, data, callback);
      return 0;
   }

   /**
    * Queues a monthly fetch from the settings source.
    */
   public int startNamedPath(String name, BoxId boxId, String path, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.NamedPathRequest(name, boxId, path, terminal, callback);
      return 0;
   }

   /**
    * Queues a control command carrying a JSON array.
    */
   public int startArray(BoxId boxId, TagValue terminal, String path, JSONArray data, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.ArrayRequest(boxId, terminal, path, data, callback);
      return 0;
   }

   /**
    * Queues a control-result fetch for several names at once.
    */
   public int startPairs(BoxId boxId, TagValue terminal, String[] names, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.PairsRequest(boxId, terminal, names, callback);
      return 0;
   }

   /**
    * Queues a bill-setting registration.
    */
   public int startJson(BoxId boxId, TagValue terminal, JSONObject data, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.JsonRequest(boxId, terminal, data, callback);
      return 0;
   }

   /**
    * Queues a single status read.
    */
   public int startPair(BoxId boxId, TagValue terminal, String path, String name, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.PairRequest(boxId, terminal, path, name, callback);
      return 0;
   }

   /**
    * Queues a number inquiry that needs only the box id and a callback.
    */
   public int startWithPathOnly(BoxId boxId, HttpApiClient.ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.SimpleRequest(boxId, callback);
      return 0;
   }

   /**
    * Queues a user-info read by name.
    */
   public int startByName(String name, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.NameRequest(name, terminal, callback);
      return 0;
   }

   /**
    * Queues deletion of the pairing with the given target.
    */
   public int startTarget(BoxId boxId, String target, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.TargetRequest(boxId, target, terminal, callback);
      return 0;
   }

   /**
    * Queues a pairing registration.
    */
   public int startSender(BoxId boxId, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.SenderRequest(boxId, terminal, callback);
      return 0;
   }

   /**
    * Queues a device registration.
    */
   public int startGroup(BoxId boxId, TagValue terminal, DeviceInfo data, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.GroupRequest(boxId, terminal, data, callback);
      return 0;
   }

   /**
    * Queues a bill-setting read.
    */
   public int startTerminal(BoxId boxId, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.TerminalRequest(boxId, terminal, callback);
      return 0;
   }

   /**
    * Queues a box-info read for the given path.
    */
   public int startPath(TagValue terminal, String path, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.PathRequest(terminal, path, callback);
      return 0;
   }

   /**
    * Queues a daily fetch from the settings source.
    */
   public int startNameAndPath(String name, BoxId boxId, String path, TagValue terminal, ResponseCallback callback) {
      this.pendingRequest = new RequestDispatcher.NameAndPathRequest(name, boxId, path, terminal, callback);
      return 0;
   }

   /**
    * Base for the deferred requests: each subclass captures its arguments at construction and
    * calls one API method in execute, passing its own callback so the answer bypasses the
    * dispatcher.
    */
   abstract class Request {
      HttpApiClient.ResponseCallback callback;

      public abstract int execute();
   }

   /**
    * Runs sendControl on the master data with the box, terminal, path and JSON array.
    */
   class ArrayRequest extends RequestDispatcher.Request {
      BoxId boxId;
      JSONArray data;
      String path;
      TagValue terminal;

      public ArrayRequest(BoxId boxId, TagValue terminal, String path, JSONArray data, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.path = path;
         this.data = data;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getMasterData().sendControl(this.boxId, this.terminal, this.path, this.data, this.callback);
      }
   }

   /**
    * Runs getDeviceInfo on the spec repository for the captured box.
    */
   class BasicRequest extends RequestDispatcher.Request {
      BoxId boxId;
      TagValue terminal;

      public BasicRequest(BoxId boxId, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().getDeviceInfo(this.boxId, this.terminal, this.callback);
      }
   }

   /**
    * Runs deleteBox on the spec repository.
    */
   class BodyRequest extends RequestDispatcher.Request {
      BoxId boxId;
      TagValue terminal;

      public BodyRequest(BoxId boxId, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().deleteBox(this.boxId, this.terminal, this.callback);
      }
   }

   /**
    * Runs registerTempBox with the captured JSON object; it needs no box id.
    */
   class BodyRequest2 extends RequestDispatcher.Request {
      JSONObject data;
      TagValue terminal;

      public BodyRequest2(TagValue terminal, JSONObject data, HttpApiClient.ResponseCallback callback) {
         super();
         this.terminal = terminal;
         this.data = data;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().registerTempBox(this.terminal, this.data, this.callback);
      }
   }

   /**
    * Runs getProperty on the master data; the flag is forwarded as given.
    */
   class FlagRequest extends RequestDispatcher.Request {
      BoxId boxId;
      boolean flag;
      String name;
      String path;
      TagValue terminal;

      public FlagRequest(BoxId boxId, TagValue terminal, String path, String name, boolean flag, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.path = path;
         this.name = name;
         this.flag = flag;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getMasterData().getProperty(this.boxId, this.terminal, this.path, this.name, this.flag, this.callback);
      }
   }

   /**
    * Runs registerTerminal with all captured fields and a fixed false as the last argument.
    */
   class FullRequest extends RequestDispatcher.Request {
      JSONArray collection;
      JSONObject data;
      String field1;
      String field2;
      String field3;
      String path;
      TagValue terminal;

      public FullRequest(TagValue terminal, String path, String field1, String field2, String field3, JSONObject data, JSONArray collection, HttpApiClient.ResponseCallback callback) {
         super();
         this.terminal = terminal;
         this.path = path;
         this.field1 = field1;
         this.field2 = field2;
         this.field3 = field3;
         this.data = data;
         this.collection = collection;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().registerTerminal(this.terminal, this.path, this.field1, this.field2, this.field3, this.data, this.collection, this.callback, false);
      }
   }

   /**
    * Runs registerDevice on the spec repository with the captured device data.
    */
   class GroupRequest extends RequestDispatcher.Request {
      BoxId boxId;
      DeviceInfo data;
      TagValue terminal;

      public GroupRequest(BoxId boxId, TagValue terminal, DeviceInfo data, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.data = data;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().registerDevice(this.boxId, this.terminal, this.data, this.callback);
      }
   }

   /**
    * Runs updateDeviceInfo for the device at the captured index.
    */
   class IndexedRequest extends RequestDispatcher.Request {
      BoxId boxId;
      DeviceInfo data;
      int index;
      TagValue terminal;

      public IndexedRequest(BoxId boxId, TagValue terminal, int index, DeviceInfo data, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.callback = callback;
         this.index = index;
         this.data = data;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().updateDeviceInfo(this.boxId, this.terminal, this.index, this.data, this.callback);
      }
   }

   /**
    * Runs registerBillSetting with the captured JSON and a fixed false as the last argument.
    */
   class JsonRequest extends RequestDispatcher.Request {
      BoxId boxId;
      JSONObject data;
      TagValue terminal;

      public JsonRequest(BoxId boxId, TagValue terminal, JSONObject data, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.data = data;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().registerBillSetting(this.boxId, this.terminal, this.data, this.callback, false);
      }
   }

   /**
    * Runs fetchDaily on the settings object; note that it is this class, not NamedPathRequest,
    * that maps to the daily call.
    */
   class NameAndPathRequest extends RequestDispatcher.Request {
      BoxId boxId;
      String name;
      String path;
      TagValue terminal;

      public NameAndPathRequest(String name, BoxId boxId, String path, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.name = name;
         this.boxId = boxId;
         this.path = path;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSettings().fetchDaily(this.name, this.boxId, this.path, this.terminal, this.callback);
      }
   }

   /**
    * Runs getUserInfo with the captured name.
    */
   class NameRequest extends RequestDispatcher.Request {
      String name;
      TagValue terminal;

      public NameRequest(String name, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.name = name;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().getUserInfo(this.name, this.terminal, this.callback);
      }
   }

   /**
    * Runs getTerminal with the box, terminal and name.
    */
   class NamedPairRequest extends RequestDispatcher.Request {
      BoxId boxId;
      String name;
      TagValue terminal;

      public NamedPairRequest(BoxId boxId, TagValue terminal, String name, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.name = name;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().getTerminal(this.boxId, this.terminal, this.name, this.callback);
      }
   }

   /**
    * Runs fetchMonthly on the settings object with the same argument order as NameAndPathRequest.
    */
   class NamedPathRequest extends RequestDispatcher.Request {
      String name;
      BoxId boxId;
      String path;
      TagValue terminal;

      public NamedPathRequest(String name, BoxId boxId, String path, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.name = name;
         this.boxId = boxId;
         this.path = path;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSettings().fetchMonthly(this.name, this.boxId, this.path, this.terminal, this.callback);
      }
   }

   /**
    * Runs getStatus on the master data with the box, terminal, path and name.
    */
   class PairRequest extends RequestDispatcher.Request {
      BoxId boxId;
      String name;
      String path;
      TagValue terminal;

      public PairRequest(BoxId boxId, TagValue terminal, String path, String name, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.path = path;
         this.name = name;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getMasterData().getStatus(this.boxId, this.terminal, this.path, this.name, this.callback);
      }
   }

   /**
    * Runs fetchControlResult with the whole names array in a single call.
    */
   class PairsRequest extends RequestDispatcher.Request {
      BoxId boxId;
      String[] names;
      TagValue terminal;

      public PairsRequest(BoxId boxId, TagValue terminal, String[] names, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.names = names;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getMasterData().fetchControlResult(this.boxId, this.terminal, this.names, this.callback);
      }
   }

   /**
    * Runs getBoxInfo with the captured path.
    */
   class PathRequest extends RequestDispatcher.Request {
      String path;
      TagValue terminal;

      public PathRequest(TagValue terminal, String path, HttpApiClient.ResponseCallback callback) {
         super();
         this.terminal = terminal;
         this.path = path;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().getBoxInfo(this.terminal, this.path, this.callback);
      }
   }

   /**
    * Runs registerPairing for the box.
    */
   class SenderRequest extends RequestDispatcher.Request {
      BoxId boxId;
      TagValue terminal;

      public SenderRequest(BoxId boxId, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().registerPairing(this.boxId, this.terminal, this.callback);
      }
   }

   /**
    * Keeps its callback in its own field and leaves the inherited callback null; execute uses only
    * requestCallback.
    */
   class SimpleRequest extends RequestDispatcher.Request {
      BoxId boxId;
      HttpApiClient.ResponseCallback requestCallback;

      public SimpleRequest(BoxId boxId, HttpApiClient.ResponseCallback requestCallback) {
         super();
         this.boxId = boxId;
         this.requestCallback = requestCallback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getDeviceCatalog().inquireNumber(this.boxId, this.requestCallback);
      }
   }

   /**
    * Runs deletePairing with the box and the target string.
    */
   class TargetRequest extends RequestDispatcher.Request {
      BoxId boxId;
      String target;
      TagValue terminal;

      public TargetRequest(BoxId boxId, String target, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.target = target;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().deletePairing(this.boxId, this.target, this.terminal, this.callback);
      }
   }

   /**
    * Runs getBillSetting for the box.
    */
   class TerminalRequest extends RequestDispatcher.Request {
      BoxId boxId;
      TagValue terminal;

      public TerminalRequest(BoxId boxId, TagValue terminal, HttpApiClient.ResponseCallback callback) {
         super();
         this.boxId = boxId;
         this.terminal = terminal;
         this.callback = callback;
      }

      @Override
      public int execute() {
         return AppModel.getInstance().getSpecRepository().getBillSetting(this.boxId, this.terminal, this.callback);
      }
   }
}
