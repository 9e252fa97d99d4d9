/*
 * Loads the current status of a list of rooms as one asynchronous, sequential job and reports the
 * result to a single listener. load builds one room object per requested type, makes sure an
 * account is logged in, then asks for the box list. When that response arrives, the response is
 * turned into appliances and each room is matched to an appliance by type. Rooms are then walked
 * one at a time, each with its own device-status request, until no room is left in state 1. The
 * isLoading flag and currentRoom carry the job's progress between the callbacks.
 */
package app.sytalin;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;
import smartlink.appliance.TokenHolder;

public class ApplianceManager implements HttpApiClient.ResponseCallback {
   private static ApplianceManager instance = null;
   /**
    * Appliances parsed from the latest box-info response; null until that response is parsed and
    * reset to null at the start of every load.
    */
   private ArrayList appliances;
   /**
    * Room whose device-status request is in flight; null between requests, so applyStatus and
    * finishRoom do nothing to it when it is absent.
    */
   private EnvironmentStatus currentRoom;
   private Handler handler;
   /**
    * Set by load and cleared by notifyError or when nextRoom finds no room left; a second load
    * while it is true fails with ALREADY_LOADING.
    */
   private boolean isLoading;
   protected DeviceControlApi model;
   private ArrayList roomList;
   private ApplianceManager.Listener listener;

   private ApplianceManager() {
      this.listener = null;
      this.appliances = null;
      this.roomList = null;
      this.isLoading = false;
      this.currentRoom = null;
      this.handler = null;
      // Handler() binds to the looper of the thread that first calls getInstance, so work posted
      // from onComplete runs on that thread.
      this.handler = new Handler();
      this.model = AppModel.getInstance().getMasterData();
   }

   /**
    * Reports the failure and clears isLoading so that a later load can start again.
    */
   private void notifyError(String code) {
      if(this.listener != null) {
         this.listener.onFailure(code);
      }

      this.isLoading = false;
   }

   /**
    * Returns early, leaving appliances null, when no account is cached or the JSON cannot be
    * parsed; the caller then reports LOAD_FAILED.
    */
   private void loadBoxInfo(JSONObject response) {
      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "==boxInfoLoaded==");
      }

      ApplianceInfo account = AppModel.getInstance().getAccountInfo();
      if(account == null) {
         if(Logger.warnEnabled) {
            Logger.warn(this.getClass(), "boxInfoLoaded  AccountInfo is null!");
         }

         return;
      }

      String modelName = account.getModel();
      ArrayList boxes;
      try {
         boxes = SettingApi.parseBoxList(response);
      } catch (JSONException e) {
         e.printStackTrace();
         return;
      }

      ArrayList tokens = new ArrayList();
      int count = boxes.size();

      for(int i = 0; i < count; ++i) {
         TokenHolder holder = new TokenHolder();
         holder.setToken(((BoxStatus)boxes.get(i)).boxId.getValue());
         holder.setName(modelName);
         tokens.add(holder);
      }

      // The appliance list is built from the parsed boxes alone; the tokens list above is not
      // passed to it.
      this.appliances = ApplianceListActivity.buildApplianceList(AppModel.getInstance().getApplicationContext(), boxes, (ArrayList)null);
   }

   /**
    * Logs in only when no account is cached and the stored account has a non-empty address; the
    * login answer arrives through this object's callbacks.
    */
   private void checkLogin() {
      if(AppModel.getInstance().getAccountInfo() != null) {
         return;
      }

      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "checkLogin account is null.");
      }

      ApplianceInfo account = AppModel.getInstance().loadCurrentAccountInfo();
      TagValue terminal = AppModel.getInstance().getAppInfo();
      String address = account.getAddress();
      if(!TextUtils.isEmpty(address)) {
         AppModel.getInstance().getSpecRepository().loginWithTerminalAppId(terminal, address, this);
      }
   }

   /**
    * Keeps the order of roomTypes, and nextRoom always picks the first pending room in that order.
    */
   private void buildRooms(List roomTypes) {
      this.roomList = new ArrayList();

      for(int i = 0; i < roomTypes.size(); ++i) {
         EnvironmentStatus room = new EnvironmentStatus((Integer)roomTypes.get(i));
         this.roomList.add(room);
      }

   }

   /**
    * Marks the current room with state 3 so that nextRoom, which looks only for state 1, never
    * selects it again, then moves on to the next room.
    */
   private void finishRoom() {
      if(this.currentRoom != null) {
         this.currentRoom.setState(3);
      }

      this.currentRoom = null;
      this.nextRoom();
   }

   /**
    * Any JSON failure ends this room through finishRoom instead of stopping the whole job.
    */
   private void loadDeviceStatus(JSONObject response) {
      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "==deviceStatusLoaded==");
      }

      try {
         DeviceControlApi.DeviceStatus status = this.model.createDeviceStatus();
         status.fromJson(response.getJSONObject("deviceStatus"));
         this.applyStatus(status.statuses);
      } catch (JSONException e) {
         e.printStackTrace();
         this.finishRoom();
      }
   }

   /**
    * Stores the status values on the current room, clears currentRoom and continues with the next
    * room.
    */
   private void applyStatus(HashMap values) {
      if(this.currentRoom != null) {
         this.currentRoom.setValues(values);
      }

      this.currentRoom = null;
      this.nextRoom();
   }

   private void requestBoxInfo() {
      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "==getBoxInfo==");
      }

      AppModel.getInstance().getSpecRepository().getBoxInfo(AppModel.getInstance().getAppInfo(), "terminal", this);
   }

   private void requestDeviceStatus(Appliance appliance) {
      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "==getDeviceStatus==");
      }

      // A room with no matched appliance is skipped at once, without any network request.
      if(appliance == null) {
         this.finishRoom();
      } else {
         this.model.getStatus(appliance.token, AppModel.getInstance().getAppInfo(), appliance.groupId, appliance.deviceId, this);
      }
   }

   public static synchronized ApplianceManager getInstance() {
      if(instance == null) {
         instance = new ApplianceManager();
      }

      return instance;
   }

   /**
    * Finds the first room in state 1 and requests its status. When none is left, onLoaded receives
    * the full room list and the job ends.
    */
   private void nextRoom() {
      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "==getRoomInfo==");
      }

      EnvironmentStatus next = null;

      int i;
      EnvironmentStatus room;
      for(i = 0; i < this.roomList.size(); ++i) {
         room = (EnvironmentStatus)this.roomList.get(i);
         if(room.getState() == 1) {
            next = room;
            break;
         }
      }

      if(next == null) {
         if(this.listener != null) {
            this.listener.onLoaded(this.roomList);
         }

         this.isLoading = false;
      } else {
         this.currentRoom = next;
         room = this.currentRoom;
         this.requestDeviceStatus(room.getDevice());
      }
   }

   /**
    * Linear search returning the first appliance whose index equals the room type; for example,
    * room type 5 matches an appliance with index 5, and null is returned when nothing matches or
    * no appliances are loaded.
    */
   private Appliance findAppliance(int index) {
      if(this.appliances == null) {
         return null;
      } else {
         for(int i = 0; i < this.appliances.size(); ++i) {
            Appliance appliance = (Appliance)this.appliances.get(i);
            if(appliance.index == index) {
               return appliance;
            }
         }

         return null;
      }
   }

   /**
    * Sets each room's device, possibly to null, which requestDeviceStatus later treats as nothing
    * to fetch.
    */
   private void assignAppliances() {
      if(Logger.debugEnabled) {
         Logger.debug(this.getClass(), "==setAppliance==");
      }

      for(int i = 0; i < this.roomList.size(); ++i) {
         EnvironmentStatus room = (EnvironmentStatus)this.roomList.get(i);
         room.setDevice(this.findAppliance(room.getType()));
      }

   }

   /**
    * Handles only the box-info and device-status paths and ignores any other path; the work is
    * posted to the handler so that parsing and listener calls run on the handler's thread.
    */
   @Override
   public void onComplete(final String path, final JSONObject response) {
      Handler target;
      Runnable task;
      if(path.compareTo("setting/boxInfo") == 0) {
         if(Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器情報一覧取得完了");
         }

         target = this.handler;
         task = new Runnable() {
            @Override
            public void run() {
               ApplianceManager.this.loadBoxInfo(response);
               // An empty or missing appliance list ends the whole load with LOAD_FAILED.
               if(ApplianceManager.this.appliances != null && ApplianceManager.this.appliances.size() != 0) {
                  ApplianceManager.this.assignAppliances();
                  ApplianceManager.this.nextRoom();
               } else {
                  ApplianceManager.this.notifyError(ErrorCodes.LOAD_FAILED);
               }
            }
         };
      } else {
         if(path.compareTo("control/deviceStatus") != 0) {
            return;
         }

         if(Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器状態取得完了");
         }

         target = this.handler;
         task = new Runnable() {
            @Override
            public void run() {
               ApplianceManager.this.loadDeviceStatus(response);
            }
         };
      }

      target.post(task);
   }

   /**
    * Runs directly on the calling thread, not through the handler; a box-info error ends the job,
    * while a device-status error only ends the current room.
    */
   @Override
   public void onError3(String path, int code, String message) {
      if(path.compareTo("setting/boxInfo") == 0) {
         if(Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器情報一覧取得エラー code:" + message);
         }

         this.notifyError(message);
      } else if(path.compareTo("control/deviceStatus") == 0) {
         if(Logger.debugEnabled) {
            Logger.debug(this.getClass(), "機器状態取得エラー code:" + message);
         }

         this.finishRoom();
      }

   }

   /**
    * A null listener makes this a no-op. The listener is replaced before the checks below, so a
    * call rejected as ALREADY_LOADING still redirects the running job's callbacks to the new
    * listener.
    */
   public void load(List roomTypes, ApplianceManager.Listener newListener) {
      if(newListener != null) {
         this.listener = newListener;
         // An empty list fails without touching isLoading or the room list.
         if(roomTypes.size() == 0) {
            this.listener.onFailure(ErrorCodes.EMPTY_LIST);
            return;
         }

         if(this.isLoading) {
            this.listener.onFailure(ErrorCodes.ALREADY_LOADING);
            return;
         }

         this.isLoading = true;
         this.appliances = null;
         this.buildRooms(roomTypes);
         // The login request and the box-info request are both sent right away; the box-info
         // request does not wait for the login answer.
         this.checkLogin();
         this.requestBoxInfo();
      }
   }

   /**
    * Exactly one of these methods ends each accepted load: onFailure with an error code, or
    * onLoaded with the rooms.
    */
   public interface Listener {
      void onFailure(String code);

      void onLoaded(ArrayList rooms);
   }
}
