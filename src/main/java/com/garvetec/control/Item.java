/*
 * Holds one device row as two strings and extracts the IP address from the second.
 */
package com.garvetec.control;

class Item {

    private String info1;
    private String info2;

    public Item() {
    }

    public Item(String inf1, String inf2) {
        super();
        info1 = inf1;
        info2 = inf2;
    }

    public Item(String rec) {
        super();
        int pos = rec.toLowerCase().indexOf(" snr ");
        info1 = rec.substring(0, pos);
        info2 = rec.substring(pos+1);
    }

    public String getInfo1() {
        return info1;
    }

    public void setInfo1(String inf1) {
        info1 = inf1;
    }

    public String getInfo2() {
        return info2;
    }

    public void setInfo2(String inf2) {
        info2 = inf2;
    }

    String getIP(String info2) {
        int posStart = info2.toLowerCase().indexOf(" (ip ");
        String ipList = info2.substring(posStart+5);
        int posEnd = ipList.indexOf(")");
        if (posEnd < 0) posEnd = ipList.length();
        return ipList.substring(0,posEnd);
    }

}
