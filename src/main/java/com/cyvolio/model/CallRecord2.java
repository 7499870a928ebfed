/*
 * Models one call and its outcome: the number, mode and direction, plus timing used for
 * statistics. Records come from the factory methods, the copy constructor or a Parcel, and
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * getDuration reports a live duration while the call runs, and saveCallLog maps the record onto a
 * CallRecord and hands it to CallLogHelper. hashCode uses only fields that equals also compares,
 * so equal records hash alike.
 */
package com.cyvolio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.CallLogHelper;
import com.cyvolio.model.PubDefine.CallFilter;

import java.util.Date;

public class CallRecord2 extends Placeholder implements Parcelable {

	// logic-related:
	public String callNum; // 电话号码
	public int callMode;
	public boolean isTempGroupCall = false; // 是否临时组呼
	public int callAttr;
	public int serviceType;
	public int callDirection; // 0 means outcall 1 means incall
	public String speakNum; // speaker number in group call
	public String speakName; // speaker name in group call
	public String pttIp;

	// **统计使用
	public long createTime = 0; // 呼叫创建时间
	/**
	 * Compared against SystemClock.elapsedRealtime in getDuration; 0 means not connected and makes
	 * getDuration return 0.
	 */
	public long connectRealTime = 0; // 建立时,SystemClock
	public long connectTime = 0; // 建立时间
	public long disconnectTime = 0; // 结束时间
	/**
	 * Stays 0 while the call is live, so getDuration computes the running time instead;
	 * saveCallLog writes this field directly, so an unset duration is logged as 0.
	 */
	public long duration = 0; // 通话时长
	public int traceStatus = 0; // 跟踪状态

	public int callState = 0; // 通话状态
	public boolean isConnected = false; // 呼叫是否建立
	public boolean isAutoCall = false;

	public String xmlContent;
	public String contentType;

	/**
	 * Sets only the call identity and createTime; isTempGroupCall keeps its default false whatever
	 * callMode is, unlike createWithXml.
	 */
	public static CallRecord2 create(String callNum,
			 int callMode,  int callAttr, int serviceType,  int callDirection)
	{
		CallRecord2 cr = new CallRecord2();
		// logic-related:
		cr.callNum = callNum;
		cr.callMode = callMode;
		cr.callAttr = callAttr;
		cr.serviceType = serviceType;
		cr.callDirection = callDirection;
		// 初始化呼叫记录
		cr.createTime = System.currentTimeMillis();
		return cr;

	}

	/**
	 * Like create, but also keeps the XML body and its content type and derives isTempGroupCall
	 * from callMode.
	 */
	public static CallRecord2 createWithXml(String xmlContent,
			String contentType,String callNum,
			 int callMode,  int callAttr, int serviceType,  int callDirection)
	{
		CallRecord2 cr = new CallRecord2();

		cr.xmlContent = xmlContent;
		cr.contentType = contentType;
		// logic-related:
		cr.callNum = callNum;
		cr.callMode = callMode;
		cr.callAttr = callAttr;
		cr.serviceType = serviceType;
		cr.callDirection = callDirection;
		// 初始化呼叫记录
		cr.createTime = System.currentTimeMillis();
		
		// callMode 4 表示临时组呼
		cr.isTempGroupCall = callMode == 4;

		return cr;

	}

	// 复制构造
	public CallRecord2(CallRecord2 cr)
	{
		// A null source yields a record with every field at its default, as the no-argument
		// constructor would give.
		if (cr != null)
		{
			callNum = cr.callNum;
			callMode = cr.callMode;
			callAttr = cr.callAttr;
			serviceType = cr.serviceType;
			callDirection = cr.callDirection;
			speakNum = cr.speakNum;
			speakName = cr.speakName;
			pttIp = cr.pttIp;
			createTime = cr.createTime;
			connectRealTime = cr.connectRealTime;
			connectTime = cr.connectTime;
			disconnectTime = cr.disconnectTime;
			duration = cr.duration;
			traceStatus = cr.traceStatus;
			isConnected = cr.isConnected;
			callState = cr.callState;

			isAutoCall = cr.isAutoCall;
			isTempGroupCall = cr.isTempGroupCall;

			xmlContent = cr.xmlContent;
			contentType = cr.contentType;

		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding a field on one side only
	 * shifts every later read. Booleans travel as ints and only 1 reads as true.
	 */
	public CallRecord2(Parcel parcel)
	{

		// logic-related:
		callNum = parcel.readString();
		callMode = parcel.readInt();
		
		if(parcel.readInt() == 1)
		{
			isTempGroupCall = true;
		}else
		{
			isTempGroupCall = false;
		}
		
		

		callAttr = parcel.readInt();
		serviceType = parcel.readInt();

		callDirection = parcel.readInt();
		speakNum = parcel.readString();
		speakName = parcel.readString();
		pttIp = parcel.readString();

		createTime = parcel.readLong();
		connectRealTime = parcel.readLong();
		connectTime = parcel.readLong();
		disconnectTime = parcel.readLong();
		duration = parcel.readLong();
		traceStatus = parcel.readInt();
		callState = parcel.readInt();
		if(parcel.readInt() == 1)
		{
			isConnected = true;
		}else
		{
			isConnected = false;
		}

		if(parcel.readInt() == 1)
		{
			isAutoCall = true;
		}else
		{
			isAutoCall = false;
		}

		xmlContent = parcel.readString();
		contentType = parcel.readString();

	}

	public CallRecord2()
	{
	}

	/**
	 * Example: connectRealTime 5000, duration 0 and elapsedRealtime now 65000 returns 60000 ms;
	 * once duration is set, that stored value is returned instead.
	 */
	public long getDuration()
	{

		// 未建立返回0；时长未设置时按建立以来的elapsedRealtime计算
		if (connectRealTime != 0)
		{
			if (duration == 0)
			{
				return SystemClock.elapsedRealtime() - connectRealTime;
			}
			else
			{
				return duration;
			}

		}
		else
		{
			return 0;
		}

	}

	private void log(String msg)
	{

		Log.v(CallRecord2.class.getSimpleName(), msg);

	}

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	private static boolean equalsNullSafe(Object a, Object b)
	{
		if (a == null)
		{
			return b == null;
		}
		else
		{
			return a.equals(b);
		}
	}

	/**
	 * missed is unboxed, so it must not be null. callMode, serviceType and callAttr go into the
	 * priority, status and retry-count slots of CallRecord, and the duration field is cast to int.
	 */
	public void saveCallLog(Boolean missed, Context context)
	{
		CallRecord cr = new CallRecord();

		// log-related
		// direction 0 means outcall 1 means incall
		cr.setText(callNum);
		cr.setPriority(callMode);
		cr.setStatus(serviceType);
		cr.setRetryCount(callAttr);
		cr.setDuration((int) duration);
		Date d = new Date(createTime);
		log("saveCallLog date=" + d);
		cr.setTime(d);
		cr.setErrorCode(0);	

		// A missed call overrides the direction and sets error code 1; otherwise direction 0 is
		// outgoing and any other value incoming.
		if (missed)
		{
			cr.setDirection(CallFilter.MISSED);
			cr.setErrorCode(1);
		}
		else
		{
			if (callDirection == 0)
			{
				cr.setDirection(CallFilter.OUTGOING);
			}
			else
			{
				cr.setDirection(CallFilter.INCOMING);
			}
		}

		CallLogHelper calls = new CallLogHelper(context);
		calls.addCallLog(cr);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o != null)
		{
			CallRecord2 cr2 = null;
			// Any object that is not a CallRecord2 fails the cast and compares unequal.
			try
			{
				cr2 = (CallRecord2) o;
			}
			catch (ClassCastException ex)
			{
				return false;
			}

			// callState is the one field left out of the comparison.
			return equalsNullSafe(cr2.callNum, callNum)
					&& cr2.callMode == callMode
					&& cr2.isTempGroupCall == isTempGroupCall
					&& cr2.callAttr == callAttr
					&& cr2.serviceType == serviceType
					&& cr2.callDirection == callDirection
					&& equalsNullSafe(cr2.speakNum, speakNum)
					&& equalsNullSafe(cr2.speakName, speakName)
					&& equalsNullSafe(cr2.pttIp, pttIp)
					&& cr2.createTime == createTime
					&& cr2.connectRealTime == connectRealTime
					&& cr2.connectTime == connectTime
					&& cr2.disconnectTime == disconnectTime
					&& cr2.duration == duration
					&& cr2.traceStatus == traceStatus
					&& cr2.isConnected == isConnected
					&& cr2.isAutoCall == isAutoCall
					&& equalsNullSafe(cr2.xmlContent, xmlContent)
					&& equalsNullSafe(cr2.contentType, contentType);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Uses only callNum, callMode, callAttr, serviceType, callDirection and speakNum, all
		// checked by equals, so equal records get equal hashes.
		return ((callNum != null ? callNum.hashCode() : 0) + 0x1234)
				+ callMode + callAttr + serviceType + callDirection
				+ (speakNum != null ? speakNum.hashCode() : 0);
	}

	@Override
	public String toString()
	{
		return "call num:" + callNum + " call mode:" + callMode
				+ " IsTempGroupCall:"
				+ isTempGroupCall
				+ " call attr:" + callAttr + " servict Type:" + serviceType
				+ " call de:" + callDirection + " speak num:" + speakNum
				+ " speak name:" + speakName + " ptt ip:" + pttIp
				+ "CreateTime :" + createTime + "Connect Time Real :"
				+ connectRealTime + "Connect Time :" + connectTime
				+ "Disconnect Time :" + disconnectTime + "Duration Time :"
				+ duration + " ptt ip:" + pttIp + "CreateTime :" + createTime
				+ "Connect Time Real :" + connectRealTime + "Connect Time :"
				+ connectTime + "Disconnect Time :" + disconnectTime
				+ "Duration Time :" + duration + "Call TraceStatus:"
				+ traceStatus + "isConnect  :" + isConnected + "isAutoCall  :"
				+ isAutoCall + "xml :" + xmlContent + "content type :"
				+ contentType;
	}

	/**
	 * Booleans are written as 1 or 0; this field order is what the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(callNum);
		dest.writeInt(callMode);
		
		
		
		if(isTempGroupCall)
		{
			dest.writeInt(1);
		}else
		{
			dest.writeInt(0);
		}
		
		dest.writeInt(callAttr);
		dest.writeInt(serviceType);
		dest.writeInt(callDirection);
		dest.writeString(speakNum);
		dest.writeString(speakName);
		dest.writeString(pttIp);
		dest.writeLong(createTime);
		dest.writeLong(connectRealTime);
		dest.writeLong(connectTime);
		dest.writeLong(disconnectTime);
		dest.writeLong(duration);
		dest.writeInt(traceStatus);
		dest.writeInt(callState);
		if(isConnected)
		{
			dest.writeInt(1);
		}else
		{
			dest.writeInt(0);
		}

		if(isAutoCall)
		{
			dest.writeInt(1);
		}else
		{
			dest.writeInt(0);
		}
		
		dest.writeString(xmlContent);
		dest.writeString(contentType);

	}

	/**
	 * Required by Parcelable; builds records through the Parcel constructor and allocates typed
	 * arrays.
	 */
	public static final Parcelable.Creator<CallRecord2> CREATOR = new Parcelable.Creator<CallRecord2>()
	{

		@Override
		public CallRecord2 createFromParcel(Parcel source)
		{
			return readFromParcel(source);

		}

		private CallRecord2 readFromParcel(Parcel parcel)
		{

			return new CallRecord2(parcel);
		}

		@Override
		public CallRecord2[] newArray(int size)
		{
			return newArrayOf(size);
		}

		private CallRecord2[] newArrayOf(int size)
		{
			return new CallRecord2[size];
		}
	};

}
