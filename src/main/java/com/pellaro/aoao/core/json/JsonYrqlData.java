/*
 * Keeps the ids of deleted yrql messages as one string grouped by day, such as
 * "03-04$a$b$03-05$c$", where each "MM-dd$" day marker is followed by ids each ending in "$".
 * Loading trims the string to the last three days. addDelId appends to it, isMsgDel looks ids up,
 * and saveData writes the string back as the "yrqlAttrData" attribute.
 */
package com.pellaro.aoao.core.json;

import android.text.TextUtils;

import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.base.Core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonYrqlData extends BaseJson {

    protected String delMsgIds;

    public JsonYrqlData(String jsonStr){
        super(jsonStr);
        if(delMsgIds == null){
            delMsgIds = "";
        }
        // Keeps the suffix from the oldest marker found, trying two days ago, then yesterday, then
        // today. With today 03-05 and "03-01$a$03-04$b$", 03-03 is absent, so "03-04$b$" is kept;
        // with no marker found, the list is cleared.
        int index = delMsgIds.indexOf(getDateStr(2)+"$");
        if(index < 0){
            index = delMsgIds.indexOf(getDateStr(1)+"$");
        }
        if(index < 0){
            index = delMsgIds.indexOf(getDateStr(0)+"$");
        }
        delMsgIds = index >= 0 ? delMsgIds.substring(index) : "";
    }

    /**
     * Month and day only, with no year.
     */
    private static String getDateStr(int daysAgo){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        calendar.add(Calendar.DATE, daysAgo*-1);

        DateFormat df = new SimpleDateFormat("MM-dd");

        return df.format(calendar.getTime());
    }




    public String getDelMsgIds() {
        return delMsgIds;
    }

    public void setDelMsgIds(String delMsgIds) {
        this.delMsgIds = delMsgIds;
    }

    public boolean isYrqlStatusEmpty(){
        return TextUtils.isEmpty(JsonLoginRsl.yrqlMsgUrl);
    }

    public boolean isMsgDel(String msgid){
        // The "$" before an id comes from the preceding marker or id, so the first id of a day
        // also matches.
        return delMsgIds.indexOf("$"+msgid+"$")>=0;
    }

    public void addDelId(String msgId){
        // Today's marker is added only once, before the first id deleted today.
        String dStr = getDateStr(0)+"$";
        if(delMsgIds.indexOf(dStr) < 0){
            delMsgIds += dStr;
        }
        delMsgIds += msgId+"$";
    }

    public void saveData(BaseActivity activity){
        JSONObject yrqlAttrData = new JSONObject();
        try {
            yrqlAttrData.put("delMsgIds",delMsgIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Core.setAttr(activity, "yrqlAttrData", yrqlAttrData.toString());
    }

}
