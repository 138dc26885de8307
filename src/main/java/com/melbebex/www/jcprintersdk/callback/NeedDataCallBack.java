package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.JobData;

import java.util.ArrayList;

/**
 * 打印会话向 PrintManager 要数据：need 取下一页交给 provideData，needAppData 向应用要新页，
 * onError 把需要重发的页交回。
 */
public interface NeedDataCallBack {
    void need();

    void needAppData();

    void onError(ArrayList<JobData> commitedJob);
}
