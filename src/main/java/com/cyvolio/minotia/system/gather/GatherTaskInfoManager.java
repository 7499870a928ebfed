/*
 * Records gathering tasks for the signed-in user through the GatherTaskHelper store.
 * insertGatherTask updates a task whose defenseId already exists and adds one otherwise, and
 * getGatherTaskCount counts the tasks filed under the current user number. Each of these reads
 * that number from GotaSettings when its instance exists, and uses an empty string otherwise.
 */
package com.cyvolio.minotia.system.gather;

import com.cyvolio.minotia.dataprovider.GatherTaskHelper;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.util.ArrayList;

import org.linphone.mediastream.Log;

public class GatherTaskInfoManager {
    /**
     * volatile, so the double-checked lock in getInstance never hands another thread a half-built
     * instance.
     */
    private static volatile GatherTaskInfoManager instance;

    public static GatherTaskInfoManager getInstance(){
        if (instance == null){
            synchronized (GatherTaskInfoManager.class){
                if (instance == null){
                    instance = new GatherTaskInfoManager();
                }
            }
        }
        return instance;
    }


    /**
     * Builds a fresh GatherTaskInfo and adds it; insertGatherTask calls it only when no task with
     * this defenseId exists yet.
     */
    private void insertTaskRecord(String defenseId,String name,String startTime,String stopTime,String number){
        GatherTaskInfo gatherTaskInfo = new GatherTaskInfo();
        gatherTaskInfo.setDefenseId(defenseId);
        gatherTaskInfo.setDefenseName(name);
        gatherTaskInfo.setStartTime(startTime);
        gatherTaskInfo.setStopTime(stopTime);
        gatherTaskInfo.setUserNumber(number);
        GatherTaskHelper.getInstance().addGatherTask(gatherTaskInfo);
    }

    /**
     * 采集任务
     */
    public void insertGatherTask(String defenseId, String name, String startTime, String stopTime){
        String num = "";
        if (GotaSettings.getInstance() != null){
            num =GotaSettings.getInstance().getUserNumber();
        }

        Log.d("GatherTaskInfoManager"," --insertGatherTask--defenseId:"+defenseId);
        // Keyed by defenseId: a second call with the same id goes to updateGatherTask with the new
        // name, times and user number instead of adding another record.
        if(GatherTaskHelper.getInstance().hasGatherTask(defenseId)){
            GatherTaskHelper.getInstance().updateGatherTask(defenseId,name,startTime,stopTime,num);
        }else{
            insertTaskRecord(defenseId,name,startTime,stopTime,num);
        }


    }

    public boolean isGatherTaskPresent(String defenseId)
    {
       return GatherTaskHelper.getInstance().deleteGatherTasksByDefenseId(defenseId);
    }

    public int getGatherTaskCount()
    {
        String num = "";
        if (GotaSettings.getInstance() != null){
            num =GotaSettings.getInstance().getUserNumber();
        }

        ArrayList<GatherTaskInfo> list = GatherTaskHelper.getInstance().findGatherTasksByUserNumber(num);
        // A null list from the helper counts as zero tasks.
        return list!=null?list.size():0;
    }

    public boolean hasGatherTasks()
    {
        String num = "";
        if (GotaSettings.getInstance() != null){
            num =GotaSettings.getInstance().getUserNumber();
        }
       return  GatherTaskHelper.getInstance().deleteGatherTasksByUserNumber(num);
    }
}
