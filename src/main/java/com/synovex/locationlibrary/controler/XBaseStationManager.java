/*
 * Samples nearby cell towers on a fixed period and pushes each sample to a BaseStationEvent
 * callback. The constructor obtains the TelephonyManager and prepares one BaseStationList that is
 * reused for every sample, then builds a Timer and task without starting them.
 * startBaseStationScan schedules the task. Each run timestamps the list, clears it, refills it
 * from getAllCellInfo and hands the same list object to the callback on the Timer thread.
 * stopBaseStationScan cancels the Timer and drops both objects, so the next start builds fresh
 * ones.
 */
package com.synovex.locationlibrary.controler;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.synovex.locationlibrary.entity.BaseStationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 基站检测类
 **/
public class XBaseStationManager {

    /**
     * Period in milliseconds passed to Timer.schedule. It is read only when a scan starts, so
     * changing it mid-scan needs a stop and start to take effect.
     */
    private int sampleFrequancy = 500;
    private TelephonyManager manager = null;
    private BaseStationList baseStationList = null;
    private Activity activity;
    private Timer timer;
    private TimerTask timerTask;
    private BaseStationEvent baseStationEvent;

    /**
     * Supplies the mcc and mnc that getNeighboringCellInfos copies into each neighbour entry.
     */
    private BaseStationList.BaseStationInfos baseStationInfos;

    public XBaseStationManager(Activity activity, BaseStationEvent baseStationEvent) {
        this.activity = activity;
        this.baseStationEvent = baseStationEvent;
        // The Activity is used only to reach the telephony system service here.
        manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        baseStationList = new BaseStationList();
        baseStationList.setBaseStationInfosArrayList(new ArrayList<>());
        initialTimer();
    }

    /**
     * A Timer cannot be reused after cancel, and a TimerTask can be scheduled only once. That is
     * why stopBaseStationScan nulls both and startBaseStationScan calls this again.
     */
    private void initialTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void run() {
                // The order matters: stamp, clear, refill, deliver. Clearing first means each
                // delivery holds only the current sample. A callback that keeps the reference will
                // see the list emptied and refilled on the next run.
                baseStationList.setTimestamp(System.currentTimeMillis());
                baseStationList.getBaseStationInfosArrayList().clear();
                getAllCellLocation();
                baseStationEvent.onBaseStationDataChangedEvent(baseStationList);
            }
        };
    }
    public int getSampleFrequancy() {
        return sampleFrequancy;
    }

    public BaseStationList getBaseStationList() {
        return baseStationList;
    }

    /**
     * The task reads this field on every run, so a replacement is used from the next tick. Its
     * inner list must be non-null because run() calls clear() on it.
     */
    public void setBaseStationList(BaseStationList baseStationList) {
        this.baseStationList = baseStationList;
    }

    public void setSampleFrequancy(int sampleFrequancy) {
        this.sampleFrequancy = sampleFrequancy;
    }

    /**
     * The operator string is MCC followed by MNC. For example, "12345" gives mcc 123 and mnc 45.
     * An mnc of 2 selects the CDMA branch; any other value casts the location to GSM. A null or
     * empty operator returns an entry with default fields.
     */
    private BaseStationList.BaseStationInfos getPrimaryCellInfos() {
        BaseStationList.BaseStationInfos baseStationInfos = baseStationList.new BaseStationInfos();
        String operator = manager.getNetworkOperator();
        if (operator != null && !"".equals(operator)) {
            int mcc = Integer.parseInt(operator.substring(0, 3));
            int mnc = Integer.parseInt(operator.substring(3));
            int lac = 0;
            int cid = 0;
            if (mnc != 2) {
                GsmCellLocation location = (GsmCellLocation) manager.getCellLocation();
                lac = location.getLac();
                cid = location.getCid();
            } else {
                CdmaCellLocation location = (CdmaCellLocation) manager.getCellLocation();
                lac = location.getNetworkId();
                // Integer division, so a base station ID of 100 gives cid 6.
                cid = location.getBaseStationId() / 16;
            }
            // Type 1 marks the serving cell, the same value getAllCellLocation gives registered
            // cells.
            baseStationInfos.setType(1);
            baseStationInfos.setMcc(mcc);
            baseStationInfos.setMnc(mnc);
            baseStationInfos.setLac(lac);
            baseStationInfos.setCid(cid);
        }
        return baseStationInfos;
    }

    private void getNeighboringCellInfos() {
        ArrayList<BaseStationList.BaseStationInfos> baseStationInfosArrayList = baseStationList.getBaseStationInfosArrayList();
        List<NeighboringCellInfo> infoLists = manager.getNeighboringCellInfo();
        if (infoLists == null || infoLists.size() == 0) {
            // One default entry is added when there are no neighbours, so the list is never left
            // empty by this method.
            baseStationInfosArrayList.add(baseStationList.new BaseStationInfos());
        } else {
            for (NeighboringCellInfo info : infoLists) {
                BaseStationList.BaseStationInfos stationInfos = baseStationList.new BaseStationInfos();
                stationInfos.setType(0);
                stationInfos.setMcc(baseStationInfos.getMcc());
                stationInfos.setMnc(baseStationInfos.getMnc());
                stationInfos.setLac(info.getLac());
                stationInfos.setCid(info.getCid());
                // Maps the reported value r linearly as 2r - 113; for example, r = 20 gives -73.
                stationInfos.setBsss(info.getRssi() * 2 - 113);
                baseStationInfosArrayList.add(stationInfos);
            }
        }
    }
    /**
     * Only LTE and GSM cells produce entries; other CellInfo kinds are skipped. If the system
     * returns cells of only other kinds, the delivered list is empty rather than holding a default
     * entry.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getAllCellLocation() {
        ArrayList<BaseStationList.BaseStationInfos> baseStationInfosArrayList = baseStationList.getBaseStationInfosArrayList();
        List<CellInfo> infoLists = manager.getAllCellInfo();
        if (infoLists == null || infoLists.size() == 0) {
            baseStationInfosArrayList.add(baseStationList.new BaseStationInfos());
        } else {
            for (CellInfo info : infoLists) {
                if (info instanceof CellInfoLte) {
                    CellInfoLte cellInfo = (CellInfoLte) info;
                    CellIdentityLte cellIdentityLte = cellInfo.getCellIdentity();
                    CellSignalStrengthLte cellSignalStrengthLte = cellInfo.getCellSignalStrength();
                    BaseStationList.BaseStationInfos stationInfos = baseStationList.new BaseStationInfos();
                    // Registered cells get type 1 and all others type 0.
                    if (cellInfo.isRegistered()) {
                        stationInfos.setType(1);
                    } else {
                        stationInfos.setType(0);
                    }
                    stationInfos.setMcc(cellIdentityLte.getMcc());
                    stationInfos.setMnc(cellIdentityLte.getMnc());
                    // The LTE tracking area code is stored in the lac field, so LTE and GSM
                    // entries share one layout.
                    stationInfos.setLac(cellIdentityLte.getTac());
                    stationInfos.setCid(cellIdentityLte.getCi());
                    stationInfos.setBsss(cellSignalStrengthLte.getDbm());
                    baseStationInfosArrayList.add(stationInfos);
                } else if (info instanceof CellInfoGsm) {
                    CellInfoGsm cellInfo = (CellInfoGsm) info;
                    CellIdentityGsm cellIdentityGsm = cellInfo.getCellIdentity();
                    CellSignalStrengthGsm cellSignalStrengthGsm = cellInfo.getCellSignalStrength();
                    BaseStationList.BaseStationInfos stationInfos = baseStationList.new BaseStationInfos();
                    if (cellInfo.isRegistered()) {
                        stationInfos.setType(1);
                    } else {
                        stationInfos.setType(0);
                    }
                    stationInfos.setMcc(cellIdentityGsm.getMcc());
                    stationInfos.setMnc(cellIdentityGsm.getMnc());
                    stationInfos.setLac(cellIdentityGsm.getLac());
                    stationInfos.setCid(cellIdentityGsm.getCid());
                    stationInfos.setBsss(cellSignalStrengthGsm.getDbm());
                    baseStationInfosArrayList.add(stationInfos);
                }
            }
        }
    }

    /**
     * A delay of 0 takes the first sample at once. Calling start twice without stop schedules the
     * same TimerTask again, and Timer rejects that with IllegalStateException.
     */
    public void startBaseStationScan() {
        if (timer == null) {
            initialTimer();
        }
        timer.schedule(timerTask, 0, sampleFrequancy);
    }

    public void stopBaseStationScan() {
        if (timer != null) {
            // cancel() does not interrupt a run already in progress, so one last delivery may
            // still arrive after stop.
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Invoked on the Timer's background thread, not the UI thread.
     */
    public interface BaseStationEvent {
        void onBaseStationDataChangedEvent(BaseStationList baseStationList);
    }
}
