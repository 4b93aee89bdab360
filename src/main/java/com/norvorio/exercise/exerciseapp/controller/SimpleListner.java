package com.norvorio.exercise.exerciseapp.controller;

//리스너 인터페이스. 원하는 로직에서 콜백으로 사용할 수 있다.
public interface SimpleListner {
    /**
     * className names the receiver the event is meant for, via names the event, and data is its
     * payload, which may be null.
     */
    public void callback(String className, String via, Object data);
}
