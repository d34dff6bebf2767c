package albevo;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class AlbeVo extends MIDlet implements CommandListener, ItemCommandListener, Runnable {
	
	private Form calcForm;
	private Command exitCommand;
	private TextField textField1;
	private TextField textField3;
	private TextField textField4;
	private ChoiceGroup choiceGroup1;
	private Image image1;
	private Command okCommand1;
	private StringItem stringItem1;
	private StringItem stringItem2;
	
	private static final int _ASYNC_NOTHING = 0; 
	private static final int _ASYNC_CA = 1; 
	private static final int _ASYNC_ICA = 2; 
	private int _asyncMethod = _ASYNC_NOTHING;
	private Object[] _asyncParameters = new Object[2];
	private Thread worker;
	
	/**
	 * Worker loop that runs command handlers off the event thread. It keeps one pending slot, and
	 * the next call to either commandAction overwrites it.
	 */
	public void run() {
		while (true) {
			int asyncMethod;
			Object firstParameter;
			Object secondParameter;
			synchronized (_asyncParameters) {
				try {
					while (_asyncMethod == _ASYNC_NOTHING) {
						_asyncParameters.wait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				asyncMethod = _asyncMethod;
				firstParameter = _asyncParameters[0];
				secondParameter = _asyncParameters[1];
				_asyncMethod = _ASYNC_NOTHING;
				_asyncParameters[0] = null;
				_asyncParameters[1] = null;
			}
			switch (asyncMethod) {
				case _ASYNC_CA:
					_commandAction((Command) firstParameter, (Displayable) secondParameter);
					break;
				case _ASYNC_ICA:
					_commandAction((Command) firstParameter, (Item) secondParameter);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Only records the command and wakes the worker, so the UI callback returns at once. The
	 * handler runs later in run().
	 */
	public void commandAction(Command command, Displayable displayable) {
		synchronized (_asyncParameters) {
			_asyncMethod = _ASYNC_CA;
			_asyncParameters[0] = command;
			_asyncParameters[1] = displayable;
			_asyncParameters.notifyAll();
		}
	}

	public void commandAction(Command command, Item item) {
		synchronized (_asyncParameters) {
			_asyncMethod = _ASYNC_ICA;
			_asyncParameters[0] = command;
			_asyncParameters[1] = item;
			_asyncParameters.notifyAll();
		}
	}

	/**
	 * Initializes the application: starts the command worker thread and shows the form.
	 */
	private void initialize() {
		// The worker must be running before commands arrive, because commands are only queued for
		// it. Only the first call to startApp starts it; a resume after pauseApp finds it waiting.
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
		getDisplay().setCurrent(get_calcForm());
	}
		
	/**
	 * Performs an action assigned to the Screen commandAction event.
	 * @param   c   a Command object that represents a command event that was just received
	 * @param   d   a Displayable where the command was received
	 */
	public void _commandAction(Command c, Displayable d) {
		if (d == calcForm) {
			if (c == exitCommand) {
				exitMIDlet(); //return to Mobile Device home ("Exit" Command)
			} else if (c == okCommand1) {
				calcula();
			}
		}
	}

	/**
	 * Performs an action assigned to the item command action
	 * @param   c   a Command object that represents a command event that was just received
	 * @param   item   an Item where the command was received
	 */
	public void _commandAction(Command c, Item item) {
		// Handles the Exit command attached to textField1 itself, which leaves the application as
		// it does on the form.
		if (item == textField1) {
			if (c == exitCommand) {
				exitMIDlet();
			}
		}
	}

	/**
	 * Returns an initiliazed instance of calcForm component.
	 * @return the initialized component instance
	 */
	public Form get_calcForm() {
		if (calcForm == null) {
			// The item order here is the on-screen order, so the payment is shown above the total.
			calcForm = new Form(null, new Item[] {get_textField1(), get_textField3(), get_textField4(), get_choiceGroup1(), get_stringItem2(), get_stringItem1()});
			calcForm.addCommand(get_exitCommand());
			calcForm.addCommand(get_okCommand1());
			calcForm.setCommandListener(this);
		}
		return calcForm;
	}

	/**
	 * Returns an initiliazed instance of exitCommand component.
	 * @return the initialized component instance
	 */
	public Command get_exitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.EXIT, 1);
		}
		return exitCommand;
	}

	/**
	 * Returns an initiliazed instance of textField1 component.
	 * @return the initialized component instance
	 */
	public TextField get_textField1() {
		if (textField1 == null) {
			// DECIMAL lets the user type a fraction, which Float.valueOf in calcula parses.
			textField1 = new TextField("Valor Atual do Bem | Present Value", "", 120, TextField.DECIMAL);
			textField1.addCommand(get_exitCommand());
			textField1.setItemCommandListener(this);
		}
		return textField1;
	}

	/**
	 * Returns an initiliazed instance of textField3 component.
	 * @return the initialized component instance
	 */
	public TextField get_textField3() {
		if (textField3 == null) {
			textField3 = new TextField("Taxa (%) | Monthly Rate (%)", null, 120, TextField.DECIMAL);
		}
		return textField3;
	}

	/**
	 * Returns an initiliazed instance of textField4 component.
	 * @return the initialized component instance
	 */
	public TextField get_textField4() {
		if (textField4 == null) {
			textField4 = new TextField("Parcelas | Number of Payments", null, 120, TextField.DECIMAL);
		}
		return textField4;
	}

	/**
	 * Returns an initiliazed instance of choiceGroup1 component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_choiceGroup1() {
		if (choiceGroup1 == null) {
			choiceGroup1 = new ChoiceGroup("Pagamento | Payment day", Choice.EXCLUSIVE,
					new String[] {"Inicio do periodo | beginning", "Final do per\u00edodo | end"},
					new Image[] {null, null});
			choiceGroup1.setSelectedFlags(new boolean [] {false, true});
		}
		return choiceGroup1;
	}

	/**
	 * Returns an initiliazed instance of image1 component.
	 * @return the initialized component instance
	 */
	public Image get_image1() {
		if (image1 == null) {
			try {
				// If the resource cannot be loaded, the IOException is ignored and image1 stays
				// null.
				image1 = Image.createImage("<No Image>");
			} catch (IOException e) {}
		}
		return image1;
	}

	/**
	 * Returns an initiliazed instance of okCommand1 component.
	 * @return the initialized component instance
	 */
	public Command get_okCommand1() {
		if (okCommand1 == null) {
			okCommand1 = new Command("Ok", Command.OK, 1);
		}
		return okCommand1;
	}

	/**
	 * Returns an initiliazed instance of stringItem1 component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringItem1() {
		if (stringItem1 == null) {
			stringItem1 = new StringItem("Total Pago | Total Spent", "");
		}
		return stringItem1;
	}

	/**
	 * Returns an initiliazed instance of stringItem2 component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringItem2() {
		if (stringItem2 == null) {
			stringItem2 = new StringItem("Valor das Prestacoes | Monthly Payment", "");
		}
		return stringItem2;
	}

	/**
	 * Returns a display instance.
	 * @return the display instance.
	 */
	public Display getDisplay () {
		return Display.getDisplay(this);
	}
	
	/**
	 * Exits MIDlet.
	 */
	public void exitMIDlet() {
		// Clears the screen before destroyApp and notifyDestroyed, since exiting cannot be undone.
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Called when MIDlet is started.
	 */
	public void startApp() {
		initialize();
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
	 */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Raises base to exp by recursion, one call per step. A negative exp, which no number of
	 * payments can be, throws ArithmeticException for calcula's catch. A large n deepens the stack.
	 */
	private float power(float base, int exp) {
		if (exp < 0) {
			throw new ArithmeticException("exp < 0");
		}
		else if (exp == 0) {
			return 1;
		}
		else if (exp == 1) {
			return base;
		}
		else {
			return base * power(base, exp-1);
		}
	}
	/**
	 * Reads PV, the monthly rate in percent and n, and writes the payment and the total. Any parse
	 * or arithmetic exception clears both results.
	 */
	private void calcula() {
		// PMT = ( PV * r * [(1+r)^n] ) / ( [(1+r)^n]-1 )
		try {
			float PV = Float.valueOf(textField1.getString()).floatValue();
			// The field holds a percentage, so "2" becomes a rate of 0.02.
			float r = Float.valueOf(textField3.getString()).floatValue()/100;
			// n must be a whole number, since Integer.valueOf rejects "12.0" even though the field
			// accepts decimals.
			int n = Integer.valueOf(textField4.getString()).intValue();
			float PMT;
			// Index 0 is "beginning of the period". Index 1 is selected by default.
			if (r == 0) { // sem juros: the formula below is 0/0
				PMT = PV / n;
			} else if (choiceGroup1.getSelectedIndex()==0) { // inicio do periodo
				// An annuity due is the ordinary payment divided by (1+r). For example, with
				// PV=1000, r=0.01 and n=12, the ordinary payment is about 88.85 and the annuity
				// due is about 87.97.
				PMT = (PV * r * power(1+r,n)) / (power(1+r,n)-1) / (1+r);
			} else {
				// Ordinary annuity, paid at the end of each period.
				PMT = (PV * r * power(1+r,n)) / (power(1+r,n)-1);
			}
			// The total paid is the payment times the number of payments, so no separate interest
			// figure is computed.
			float T = PMT * n;
			stringItem1.setText(String.valueOf(T));
			stringItem2.setText(String.valueOf(PMT));
		} catch (Exception e) {
			stringItem1.setText("");
			stringItem2.setText("");
		}
	}
}
