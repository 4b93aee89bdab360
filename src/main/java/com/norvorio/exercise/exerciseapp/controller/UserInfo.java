/*
 * Serializable record of one user session, sent to and received from NetworkService: age, gender,
 * device name and address, body part, start time and raw data, each with a getter and a setter.
 * RestController's Gson uses the default field naming, so the JSON keys are exactly these
 * snake_case field names, and renaming a field changes the wire format.
 */
package com.norvorio.exercise.exerciseapp.controller;

import java.io.Serializable;

public class UserInfo implements Serializable{



    /**
     * Primitive, so it reads 0 when never set.
     */
    private int age;

    private String gender_text;

    private String device_name_text;

    private String device_address_text;

    private String body_part_text;

    /**
     * Start time is kept as a string; no date format is checked here.
     */
    private String start_time_date;

    /**
     * Raw data is carried as opaque text; this class neither parses nor validates it.
     */
    private String raw_data_text;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender_text() {
        return gender_text;
    }

    public void setGender_text(String gender_text) {
        this.gender_text = gender_text;
    }

    public String getDevice_name_text() {
        return device_name_text;
    }

    public void setDevice_name_text(String device_name_text) {
        this.device_name_text = device_name_text;
    }

    public String getDevice_address_text() {
        return device_address_text;
    }

    public void setDevice_address_text(String device_address_text) {
        this.device_address_text = device_address_text;
    }

    public String getBody_part_text() {
        return body_part_text;
    }

    public void setBody_part_text(String body_part_text) {
        this.body_part_text = body_part_text;
    }

    public String getStart_time_date() {
        return start_time_date;
    }

    public void setStart_time_date(String start_time_date) {
        this.start_time_date = start_time_date;
    }

    public String getRaw_data_text() {
        return raw_data_text;
    }

    public void setRaw_data_text(String raw_data_text) {
        this.raw_data_text = raw_data_text;
    }
}
