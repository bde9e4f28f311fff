package com.cydedex.net;

/**
 * 定义了可异步的任务，任务实现{@link AbsTask}接口后,通过{@link WorkThread#addFirst（int，Object，AbsTask）}
 * {@link WorkThread#addLast（int，Object，AbsTask）}加入{@link WorkThread}
 * <p/>
 * 接口中异常依赖则由{@link WorkThread}去处理
 */
public interface RunTask extends AsyncTask, Cancelable {
}
