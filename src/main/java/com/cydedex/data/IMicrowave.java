/*
 * Contract for devices with a microwave detection switch that can be read and set.
 */
package com.cydedex.data;

/**
 * 微波检测设备需要实现的接口
 */
public interface IMicrowave {
    public boolean isDetecton();
    public void setDetect(int enable);
}
