package com.caldavo.devicecomm;

public final class R {

    private R(){}

}
