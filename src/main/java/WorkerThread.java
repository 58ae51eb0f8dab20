/**
 * Вспомогательный класс выполняющий работу потока исполнения
 */
final class WorkerThread extends Thread {
    
    /**
     * Создаёт поток исполнения и запускает его
     */
    WorkerThread(CPool app, Runnable runnable) {
      // The constructor starts the thread, so callers need not call start.
      super(runnable);
      start();
    }
  }
