package com.cydedex.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ptz协议包
 */
public class Ptztype {
	
	public static final byte Ptz_Head 		= (byte)0xFF;
	
	/**
	 * The command codes are not contiguous, so keep each value exactly as listed.
	 */
	public static final int CMD_STOP 		= 0;        //停止
	public static final int CMD_LEFT 		= 1;        //左移 Pan Left
	public static final int CMD_RIGHT 		= 2;        //右移 Pan Right
	public static final int CMD_UP 			= 3;        //上移 Tilt Up
	public static final int CMD_DOWN 		= 4;        //下移 Tilt Down
	public static final int CMD_FOCUSFAR 	= 35;       //在聚焦距离接近或CCTV镜头的“远”端，聚焦。
	public static final int CMD_FOCUSNAER 	= 36;       //在聚焦距离接近或CCTV镜头的“近”端聚焦。
	public static final int CMD_IRISOPEN 	= 37;       //打开摄像机的光圈。备注：此命令只是适用于CCTV镜头的自动。
	public static final int CMD_IRISCLOSE 	= 38;       //关闭摄像机的光圈。备注：此命令只是适用于CCTV镜头的自动。            
	public static final int CMD_ZOOMTELE 	= 39;       //长焦缩放镜头接近摄获细节的视场相对较长焦距缩放镜头在摄像头哪里。
	public static final int CMD_ZOOMWIDE 	= 40;       //广视场缩放镜头接近得到一个更广泛的视场相对较短的焦距，镜头在摄像头哪里。
	public static final int CMD_AUTOSCAN 	= 19;       //自动扫描
	public static final int CMD_CALLPRESET 	= 21;       //调用预置信息
	public static final int CMD_CALL_CRIUSE = 18;       //调用巡航
	public static final int CMD_CALL_KINDSCAN 	= 22;   //调用编码扫描
	public static final int CMD_SETPRESET 		= 53;   //添加 预置信息
	public static final int CMD_CLRPRESET 		= 55;   //清除预置信息 
	public static final int CMD_SET_CRIUSE_P 	= 50;   //添加巡航 //巡航点
	public static final int CMD_CRIUSE 			= 54;   //清除巡航线路
	public static final int CMD_STOPSCAN 		= 56;   //暂停扫描
	public static final int CMD_SET_DWELLTIME 	= 57;   //设置编码
	public static final int CMD_KINDSCAN_START 	= 58;   //编码扫描开始
	public static final int CMD_KINDSCAN_END 	= 59;   //编码扫描结束
	public static final int CMD_CLRCRIUES_LINE 	= 60;   //清除巡航线路
	public static final int CMD_CLR_SCAN_LINE 	= 61;   //清除扫描线路
	public static final int CMD_CLR_KINDSCAN 	= 62;   //清除编码扫描
	public static final int CMD_AUTOSCANSPEED 	= 63;   //自动扫描 速度设置
	public static final int CMD_SET_PRESET 		= 64;   //设置 预置信息
	public static final int CMD_CAL_PRESET 		= 65;   //设置 预置信息
	public static final int CMD_GET_PRESET 		= 66;   //调用 预置信息
	public static final int CMD_SET_RESET 		= 67;   //复位
	public static final int CMD_V_SCAN 			= 68;   //详图扫描
	public static final int CMD_DEL_PRESET 		= 69;   //删除预置点
	
	/**
	 * Size of the array returned by toArray.
	 */
	public static final int LENGTH 		= 8;
	public static final short PtzCmd = (short)0xA300;
	
	public byte ch;
	public byte cmd;
	public byte para0;
	public byte para1;
	public byte chk;
	public byte[] reserved;
	public int echocmd = 0xffffffff;
	
	/**
	 * chk is the byte sum of ch, cmd, para0 and para1, truncated to 8 bits. It is computed here,
	 * and computed again in toArray from the values the fields have at that time.
	 */
	public Ptztype(){
		this.chk = (byte)(ch + cmd + para0 + para1);
	}
	
	/**
	 * Only five bytes are written: ch, cmd, para0, para1, then chk. The last three of the LENGTH
	 * bytes stay zero. reserved and echocmd are never written.
	 */
	public byte[] toArray() {
		ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
		// The byte order has no effect, because only single bytes are put.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(ch);
		buffer.put(cmd);
		buffer.put(para0);
		buffer.put(para1);
		this.chk = (byte)(ch + cmd + para0 + para1);
		buffer.put(chk);
		
		return buffer.array();
	}

	public class ControlArgData {
		public int arg1;
		public int arg2;
		public int arg3;
		public int arg4;
	}
}
