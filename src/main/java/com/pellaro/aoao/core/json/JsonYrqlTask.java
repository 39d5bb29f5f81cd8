/*
 * Holds the state of a yrql task sequence from a JSONObject: the comma-separated taskIds, the
 * current task with its type and choices, who is waiting, and a lock flag. Helper methods turn
 * these into a step label such as "(2/3)" and tell whether the current task is the last one.
 * Others decide whose turn it is by comparing with G.getUserId(). getLockCount derives a lock
 * count from a JsonUser's message count.
 */
package com.pellaro.aoao.core.json;

import com.pellaro.aoao.core.base.G;

import org.json.JSONObject;

public class JsonYrqlTask extends BaseJson {
    private static final String TAG = "DM_getUserWaiting";

    public static final String TYPE_IMAGE = "IMAGE";
    public static final String TYPE_VOICE = "VOICE";
    public static final String TYPE_CHOICE = "CHOICE";
    /**
     * Also compared against taskType, by isPictureType.
     */
    public static final String TASK_PICTURE = "PICTURE";

    protected String matchTime;
    protected String taskIds;
    protected String currentTaskId;
    protected String taskName;
    protected String taskText;
    protected int currentTaskStep;
    protected String taskType;
    protected String userWaiting;
    protected String lockFlag;

    protected String choice1;
    protected String choice2;
    protected String choice3;
    protected String choice4;

    public JsonYrqlTask(JSONObject obj) {
        super(obj);
    }

    public boolean isMeWaiting(){
        return G.getUserId().equals(getUserWaiting());
    }

    public boolean isWaitingMe(){
        // "0" means nobody is waiting; any other value that is not the current user, null
        // included, counts as waiting on me.
        return !"0".equals(getUserWaiting()) && !this.isMeWaiting();
    }

    /**
     * Works in cycles of 7 messages: no messages gives 7, a multiple of 7 gives 0, and otherwise
     * the result is 7 minus the remainder. Example: 3 messages give 4, 10 give 4, and 14 give 0.
     * Only lockFlag "N" returns -1; any other value, null included, is counted. A logged-out user
     * counts 0 messages and so gets 7.
     */
    public int getLockCount(JsonUser user){
        int lockCount = -1;
        if( "N".equals(lockFlag) ){
            // 不需要锁聊
            lockCount = -1;
        }
        else{
            int count = user.getMsgCount();
            if(count == 0){
                lockCount = 7;
            }
            else{
                count = count % 7;
                if(count == 0){
                    lockCount = 0;
                }
                else{
                    lockCount = 7 - count;
                }
            }
        }
        return lockCount;
    }

    public String getLockFlag() {
        return lockFlag;
    }

    public boolean isImageType(){
        return TYPE_IMAGE.equals(getTaskType());
    }
    public boolean isVoiceType(){
        return TYPE_VOICE.equals(getTaskType());
    }
    public boolean isChoiceType(){
        return TYPE_CHOICE.equals(getTaskType());
    }

    public boolean isPictureType(){
        return TASK_PICTURE.equals(getTaskType());
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getMatchTime() {
        return matchTime;
    }

    public void setMatchTime(String matchTime) {
        this.matchTime = matchTime;
    }

    public int getCurrentTaskStep() {
        return currentTaskStep;
    }

    public String getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(String taskIds) {
        this.taskIds = taskIds;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    public void setCurrentTaskId(String currentTaskId) {
        this.currentTaskId = currentTaskId;
    }

    public String getUserWaiting() {
        return userWaiting;
    }

    public void setUserWaiting(String userWaiting) {
        this.userWaiting = userWaiting;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskText() {
        return taskText;
    }

    public void setTaskText(String taskText) {
        this.taskText = taskText;
    }

    public String getChoice1() {
        return choice1;
    }

    public void setChoice1(String choice1) {
        this.choice1 = choice1;
    }

    public String getChoice2() {
        return choice2;
    }

    public void setChoice2(String choice2) {
        this.choice2 = choice2;
    }

    public String getChoice3() {
        return choice3;
    }

    public void setChoice3(String choice3) {
        this.choice3 = choice3;
    }

    public String getChoice4() {
        return choice4;
    }

    public void setChoice4(String choice4) {
        this.choice4 = choice4;
    }

    public String getStepInfoStr(){
        // Finds the 1-based position of currentTaskId in taskIds: "a,b,c" with "b" gives "(2/3)",
        // and an id not in the list gives an empty string.
        String[] taskList = taskIds.split(",");
        String curr = "";
        for (int i=0; i<taskList.length;i++){
            if(taskList[i].equals(currentTaskId)){
                curr = "("+(i+1)+"/"+taskList.length+")";
                break;
            }
        }
        return curr;
    }

    public boolean isLastTaskOfStep(){
        // True when currentTaskId is the last id of the comma list taskIds.
        return (","+taskIds).endsWith(","+currentTaskId);
    }
}
