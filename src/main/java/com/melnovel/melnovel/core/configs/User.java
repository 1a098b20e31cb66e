/*
 * Measurement profile of the current user. The constructor sets sex, age, smoking, height and
 * weight; birth month and day stay 1 unless set afterwards.
 */
package com.melnovel.melnovel.core.configs;

/**
 * 当前测量用户
 */
public class User {
    /** 性别 1: 男 */
    public Integer sex;
    public Integer age;
    public Integer smoking;
    /** 身高 cm */
    public Integer height;
    /** 体重 kg */
    public Double weight;
    /** 出生月, 日 */
    public Integer month = 1;
    public Integer day = 1;

    public User(int sex, int age, int smoking, int height, double weight) {
        this.sex = sex;
        this.age = age;
        this.smoking = smoking;
        this.height = height;
        this.weight = weight;
    }
}
