import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that reads a class file's constant pool, shows its tag 1 strings in an editable list and
 * writes the file back to the same path.
 */
public final class CPool extends MIDlet implements Runnable, CommandListener {

	/**
	 * Written by the reading loop and polled by the gauge thread, ranging from 0 to maxProgress.
	 */
	private int progress;
	private int maxProgress;
	// массив тегов, мы будем хранить их все, они нам пригодится для восстановления
	// и сохранения файла на диск
	private byte[] tags;
	// Массив данных полученный из файла, тоже пригодится для восстановления и
	// сохранения к файлу
	private byte[] data;
	// сигнатура или Magic
	private static final int magic = 0xcafebabe;
	/**
	 * Minor and major version are read together as one int and written back unchanged.
	 */
	private int version;
	// количество элементов в файле
	private int entryCount;
	// данные полученные из constant pool
	private Vector values;
	// спсиок содержащий информацию из constant pool
	private List poolList;
	private Display display;
	// дополнительное средство связи приложения с пользователем
	private TextBox editor;
	// основные команды приложения
	private Command okCommand;
	private Command cancelCommand;
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);

	// Форма задействована только в начале, собственно это главное окно приложения
	private Form mainForm;
	// строка ввода своего рода 
	private	TextField pathField;

	// Индикатор выполнения операции
	private	Gauge progressGauge;
	// Вспомогательная переменная индикатора выполнения операции
	private boolean running;

	// выполнение рабочего потока
	public final void run() {
		while (running) progressGauge.setValue(progress);
	}

	// запуск приложения
	public final void startApp() {
		// контекст
		display = Display.getDisplay(this);
		mainForm = new Form("CPool");
		pathField = new TextField("Path:", 
				"file:///c:/other/cpool.class", 1000, TextField.ANY);

		// установка максимального значения индикатора
		maxProgress = 100;
		progressGauge = new Gauge("Progress:", false, maxProgress, 0);
		// okCommand is already set by the constructor, which runs before startApp.
		mainForm.addCommand(okCommand);
		mainForm.addCommand(exitCommand);
		mainForm.append(pathField);
		mainForm.append(progressGauge);
		display.setCurrent(mainForm);
		mainForm.setCommandListener(this);
	}

	/**
	 * One listener serves the form, the pool list and the editor, so each branch tells them apart
	 * by command and source.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			if (d != mainForm) {
				// Save writes list items in order for tag 1 entries, so an edit replaces an item
				// in place and never changes the list length.
				poolList.set(poolList.getSelectedIndex(), editor.getString(), null);
				display.setCurrent(poolList);
				return;
			}
			// A fresh list on every open, so a reopened file does not append to old items.
			poolList = new List("Constant Pool", List.IMPLICIT);
			try {
				// объект класса FileConnection, их нельзя создавать напрямую, но возможно получить
				// с помощью класса Connector передав ему в качестве параметра путь и режим доступа,
				// здесь файл открывается только для чтения
				FileConnection connection = (FileConnection) Connector.open(pathField.getString(), Connector.READ);
				// поток для чтения данных
				DataInputStream dis = connection.openDataInputStream();

				// читаем заголовок файла класса
				if (dis.readInt() != magic) {
					showAlert("Incorrect format");
					dis.close();
					connection.close();
					return;
				}

				// получаем версию файла, от этого номера зависит программирование некоторых
				// элементов и объектов в файле
				version = dis.readInt();
				// количество элементов constant pool
				entryCount = dis.readShort();

				// массив тегов по количеству элементов
				tags = new byte[entryCount];
				values = new Vector();

				// изначально сдвиг равен кол-ву байтов до начала массива
				// с элементами constant pool
				int offset = 10;

				// установка изначальных значений индикатора выполнения операции
				progress = 0;
				// Must be set before the worker starts, or run returns at once.
				running = true;
				// запуск рабочего потока выделенный следующим классом
				new WorkerThread(this, this);

				// вес одного шага индикатора
				double weight = (double) maxProgress / entryCount;

				// сумма всех шагов для индикатора
				double summa = 0;

				// offset starts at 10, which is 4 magic, 4 version and 2 count bytes. Each entry
				// adds a tag byte plus its payload, for example "abc" adds 1 + 2 + 3 = 6.
				// The entries are numbered 1 to entryCount - 1, and a long or double takes two numbers.
				for (int i = 1; i < entryCount; ++i) {
					// увеличить за шаг
					summa += weight;
					// Tags are kept per entry so save knows whether each payload comes from the
					// list or from values.
					tags[i] = dis.readByte();
					++offset;
					// Tag 1 goes to the list and the other listed tags go to values in read order.
					// Any other tag reads no payload.
					switch (tags[i]) {
						case 1:
							String s = dis.readUTF();
							offset += 2;
							// readUTF consumed modified UTF-8: one byte for \u0001 to \u007F, two
							// for \u0000 and \u0080 to \u07FF, three above
							for (int j = 0; j < s.length(); ++j) {
								char ch = s.charAt(j);
								offset += ch > 0x7ff ? 3 : ch > 0x7f || ch == 0 ? 2 : 1;
							}
							poolList.append(s, null);
							break;
						case 3:
						case 4:
						case 9:
						case 10:
						case 11:
						case 12:
							values.addElement(new Integer(dis.readInt()));
							offset += 4;
							break;
						case 5:
						case 6:
							values.addElement(new Long(dis.readLong()));
							offset += 8;
							++i;
							break;
						case 7:
						case 8:
							values.addElement(new Short(dis.readShort()));
							offset += 2;
					}

					// Увеличить значение индикатора выполнения
					progress = (int) summa;
				}
				// больше работа в потоке не нужна
				running = false;
				// из полученного размера файла я вычитаю дополнительный сдвиг
				//  и таким образом получаю точный размер массива для остальных
				// данных, которые нужны нам начиная с определенной поры
				data = new byte[(int) connection.fileSize() - offset];
				// The rest of the file after the pool is kept raw and written back unchanged after
				// the pool on save.
				dis.readFully(data);
				dis.close();
				connection.close();

			} catch (IOException ex) {
				// The gauge's thread also stops when a read fails
				running = false;
				showAlert("Error of  openning");
				return;
			}
			progressGauge.setValue(0);
			display.setCurrent(poolList);
			poolList.setCommandListener(this);
			poolList.addCommand(cancelCommand);
			// Save is not a field. The last else branch handles it as any command not matched
			// above.
			poolList.addCommand(new Command("Save", Command.SCREEN, 0));
		} else if (c == List.SELECT_COMMAND) {
			editor = new TextBox("Editor", poolList.getString(poolList.getSelectedIndex()), 1000, TextField.ANY);
			display.setCurrent(editor);
			editor.setCommandListener(this);
			editor.addCommand(okCommand);
			editor.addCommand(cancelCommand);
		} else if (c == cancelCommand) {
			// From the list, cancel drops all loaded state. From the editor, it only returns to
			// the list and discards the edit.
			if (d != editor) {
				display.setCurrent(mainForm);
				values = null;
				tags = null;
				poolList = null;
				editor = null;
				data = null;
				System.gc();
				return;
			} else display.setCurrent(poolList);
		} else if (c == exitCommand) destroyApp(true);
		else {
			FileConnection connection;
			try {
				
				// The content goes to a new empty file beside the class file, which replaces it only
				// once all is written, so a failed write leaves the class file as it was.
				connection = (FileConnection) Connector.open(pathField.getString() + ".tmp");
				if (connection.exists())
					connection.delete();
				connection.create();
				DataOutputStream dos = connection.openDataOutputStream();
				dos.writeInt(magic);
				dos.writeInt(version);
				dos.writeShort(entryCount);
				// stringIndex walks list items for tag 1 and valueIndex walks values for the other
				// tags, in the same order as reading.
				int stringIndex = 0;
				int valueIndex = 0;

				for (int i = 1; i < entryCount; ++i) {
					dos.writeByte(tags[i]);
					switch (tags[i]) {
						case 1:
							dos.writeUTF(poolList.getString(stringIndex++));
							break;

						case 3:
						case 4:
						case 9:
						case 10:
						case 11:
						case 12:
							dos.writeInt(((Integer) values.elementAt(valueIndex++)).intValue());
							break;
						case 5:
						case 6:
							dos.writeLong(((Long) values.elementAt(valueIndex++)).longValue());
							++i;
							break;
						case 7:
						case 8:
							dos.writeShort(((Short) values.elementAt(valueIndex++)).shortValue());
					}
				}
				// полученный ранее массив остальных данных
				dos.write(data);
				dos.close();
				FileConnection file = (FileConnection) Connector.open(pathField.getString());
				if (file.exists())
					file.delete();
				connection.rename(file.getName());
				file.close();
				connection.close();
				showAlert("Successful");
			} catch (IOException ex) {
				showAlert("Error of preservation");
				return;
			}
		}
	}

	// функция для отображения сведений пользователю
	private void showAlert(String s) {
		Alert alert = new Alert("Attention", s, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		// уведомление что вызывающее приложение что текущее завершило
		// свою работу
		notifyDestroyed();
	}

	public CPool() {
		/**
		 * Инициализация наших команд Command Type
		 * 4 - OK, 3 - CANCEL
		 */
		okCommand = new Command("OK", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	}
}
