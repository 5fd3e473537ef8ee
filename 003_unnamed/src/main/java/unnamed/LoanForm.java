/*
 * Solves a four-field monthly loan equation for whichever field the user picks, using the other
 * three. Field 1 holds an annual percentage that becomes the monthly rate i = field1/100/12, and
 * field 2 holds a count of months. Fields 0 and 3 are linked by field0 = field3 × ((1+i)^n −
 * 1)/(i(1+i)^n). After every edit, itemStateChanged decides which fields may offer the Calculate
 * command. Each item-level branch of commandAction clamps and validates its three inputs,
 * computes, writes the result back and then calls itemStateChanged itself. Math and parse errors
 * are shown as info alerts instead of propagating.
 */
package unnamed;

import common.control.CalculatorMIDlet;
import common.control.Configuration;
import common.control.DisplayManager;
import common.control.ModeManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class LoanForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {
	
	/**
	 * Shared by all four fields and by the form itself; commandAction tells the cases apart by the
	 * Displayable or Item it arrives with.
	 */
	private final static Command calculateCommand = new Command(Messages.get(16), Command.OK, 0);

	/**
	 * A blank Command instance is set as default command of the fields while
	 * the <em>Calculate</em> Command instance is not available.
	 */
	private final static Command blankCommand = new Command("\u00a0", Command.SCREEN, 0);
	
	private final static Command firstModeCommand = new Command(Messages.get(22), Command.SCREEN, 1);
	private final static Command secondModeCommand = new Command(Messages.get(15), Command.SCREEN, 2);
	
	/**
	 * Supplies the two mode screens and exit; only the exit path guards against null.
	 */
	private final CalculatorMIDlet midlet;
	
	private final TextField[] inputFields;
	
	/**
	 * Read once when the form is built; decides whether blankCommand is installed as a placeholder
	 * default on fields that cannot calculate yet.
	 */
	private boolean useDefaultCommands = Configuration.getInstance().useDefaultCommands();
	
	public LoanForm(CalculatorMIDlet midlet) {
		super(Messages.get(30));		
		this.midlet = midlet;	
		
		// Every calculation depends on this index order: fields 0 and 3 take up to 10 characters,
		// field 1 the annual rate in percent and field 2 the number of months, both up to 5.
		inputFields = new TextField[4];
				
		// Add labels and text fields for user input
		inputFields[0] = new TextField(Messages.get(24), null, 10, TextField.DECIMAL);
		inputFields[0].setItemCommandListener(this);
		append(inputFields[0]);
		
		inputFields[1] = new TextField(Messages.get(23), null, 5, TextField.DECIMAL);
		inputFields[1].setItemCommandListener(this);
		append(inputFields[1]);
		
		inputFields[2] = new TextField(Messages.get(25), null, 5, TextField.DECIMAL);
		inputFields[2].setItemCommandListener(this);
		append(inputFields[2]);
		
		inputFields[3] = new TextField(Messages.get(26), null, 10, TextField.DECIMAL);
		inputFields[3].setItemCommandListener(this);
		append(inputFields[3]);
		
		// No field starts with Calculate; it appears only once itemStateChanged sees the other
		// three fields filled.
		addCommands();
		
		// Set the listener
		setCommandListener(this);		
		setItemStateListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Commands.exitCommand) {
			if (midlet != null) {
				midlet.exit();
			}
		}
		else if (c == firstModeCommand) {
			DisplayManager.getInstance().reset();
			DisplayManager.getInstance().show(midlet.getFirstModeScreen());
			ModeManager.getInstance().setMode(0);
		}
		else if (c == secondModeCommand) {
			DisplayManager.getInstance().reset();
			DisplayManager.getInstance().show(midlet.getSecondModeScreen());
			ModeManager.getInstance().setMode(1);
		}
		else if (c == Commands.infoCommand) {
			DisplayManager.getInstance().show(new InfoScreen(midlet, false, Messages.get(1)));
		}
		else if (c == calculateCommand) {
			// The form's own Calculate (see itemStateChanged) computes the one field left empty.
			for (int i = 0; i < inputFields.length; i++) {
				// The form carries Calculate only while exactly one field is empty, so in practice
				// this loop makes a single item-level call.
				if (inputFields[i].getString().length() == 0) {
					commandAction(c, inputFields[i]);
				}
			}
		}
	}

	/**
	 * Does not check that the chosen field is empty, so with all four filled it overwrites the
	 * chosen one. Each branch rejects any zero input (message 14) before any negative one (message
	 * 8).
	 */
	public void commandAction(Command c, Item item) {
		if (c == calculateCommand) {
			if (item == inputFields[0]) {
				try {
					// Clamping rewrites the text fields first, so the values parsed next are the
					// clamped ones.
					capRate();
					floorPeriods();
					// The field holds an annual percentage; computePayment divides this fraction
					// again by 12 to get the monthly rate.
					double r = Numbers.parse(inputFields[1].getString()) / 100.0;
					double n = Numbers.parse(inputFields[2].getString());
					double pv = Numbers.parse(inputFields[3].getString());
					
					if (r == 0.0 || n == 0.0 || pv == 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(14), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
					if (r < 0.0 || n < 0.0 || pv < 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}

					// Field 3's value goes in as the pv argument, giving field3 × ((1+i)^n −
					// 1)/(i(1+i)^n). With 12 %, 12 months and 100 in field 3: i = 0.01, 1.01^12 ≈
					// 1.126825, and the result is about 1125.51.
					double pmt = computePayment(r, n, pv);
					
					String fv;
					// The limit 10 matches the field's maximum size; a null from format is
					// reported through message 11 with that same limit.
					if ((fv = Numbers.getInstance().format(Numbers.round(pmt, 2), 10)) != null) {
						inputFields[0].setString(fv);
						// MIDP does not notify the ItemStateListener for changes made by
						// setString, so the listener is called by hand to update which fields
						// offer Calculate.
						itemStateChanged(inputFields[0]);
					}
					else {				
						String message = Messages.get(11, new String[] {String.valueOf(10)});
						Alert alert = new Alert(Messages.get(28), message, null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
				} catch (ArithmeticException e1) {
					Alert alert = new Alert(Messages.get(28), e1.getMessage(), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				} catch (NumberFormatException e2) {
					Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				}
			}
			else if (item == inputFields[1]) {
				try {
					// Only the period count is clamped here, because the rate is the unknown.
					floorPeriods();
					double pmt = Numbers.parse(inputFields[0].getString());
					double n = Numbers.parse(inputFields[2].getString());
					double pv = Numbers.parse(inputFields[3].getString());
					
					if (pmt == 0.0 || n == 0.0 || pv == 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(14), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
					if (pmt < 0.0 || n < 0.0 || pv < 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}

					// Field 0 is the target value and field 3 is passed as the periodic amount;
					// the result is an annual percentage.
					double r = solveRate(pmt, n, pv);
					
					String ir;
					// Rates below 0.01 % keep a third decimal, so a very small result is not
					// rounded to zero.
					if (r >= 0.01) {
						ir = Numbers.getInstance().format(Numbers.round(r, 2), 5);
					}
					else {
						ir = Numbers.getInstance().format(Numbers.round(r, 3), 5);
					}
					if (ir != null) {
						inputFields[1].setString(ir);
						itemStateChanged(inputFields[1]);
					}
					else {
						String message = Messages.get(11, new String[] {String.valueOf(5)});
						Alert alert = new Alert(Messages.get(28), message, null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
				} catch (ArithmeticException e1) {
					Alert alert = new Alert(Messages.get(28), e1.getMessage(), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				} catch (NumberFormatException e2) {
					Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				}
			}
			else if (item == inputFields[2]) {
				try {
					// Only the rate is clamped here, because the period count is the value being
					// solved.
					capRate();
					
					double pv = Numbers.parse(inputFields[0].getString());
					double r = Numbers.parse(inputFields[1].getString()) / 100.0;
					double pmt = Numbers.parse(inputFields[3].getString());
					
					if (pv == 0.0 || r == 0.0 || pmt == 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(14), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
					if (pv < 0.0 || r < 0.0 || pmt < 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
					
					// Solves n = −log(1 − i·field0/field3)/log(1 + i); the logarithm base cancels
					// in the ratio. For 1000 in field 0, 88.85 in field 3 and 12 %: the inner term
					// is 0.88745, its natural log is −0.1194, ln 1.01 is 0.00995, giving 12
					// months.
					double divisor1 = 1.0 - (r / 12.0) * pv / pmt;
					double nom = MathFunctions.getInstance().log(divisor1);
					
					double divisor2 = 1.0 + r / 12.0;
					double denom = MathFunctions.getInstance().log(divisor2);
					
					// A zero denominator, where 1 + i evaluates to exactly 1, would divide by
					// zero, so it is raised and shown like other math errors.
					if (denom == 0.0) {
						throw new ArithmeticException(Messages.get(4));
					}
					
					double n = -nom / denom;
					
					String months;
					if ((months = Numbers.getInstance().format(Numbers.round(n, 2), 5)) != null) {
						inputFields[2].setString(months);
						itemStateChanged(inputFields[2]);
					}
					else {
						String message = Messages.get(11, new String[] {String.valueOf(5)});
						Alert alert = new Alert(Messages.get(28), message, null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
				} catch (ArithmeticException e1) {
					Alert alert = new Alert(Messages.get(28), e1.getMessage(), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				} catch (NumberFormatException e2) {
					Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				}
			}	
			else if (item == inputFields[3]) {
				try {
					capRate();
					floorPeriods();
					
					double pv = Numbers.parse(inputFields[0].getString());
					double r = Numbers.parse(inputFields[1].getString()) / 100.0;
					double n = Numbers.parse(inputFields[2].getString());
					
					if (pv == 0.0 || r == 0.0 || n == 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(14), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
					if (pv < 0.0 || r < 0.0 || n < 0.0) {
						Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}

					double base1 = 1.0 + (r / 12.0);
					double exp1 = n;
					
					double term1, term2, term3;
					
					// A power of exactly 1 would make term3 zero in the division below.
					if ((term1 = MathFunctions.getInstance().pow(base1, exp1)) == 1.0) {
						throw new ArithmeticException(Messages.get(4));
					}
					term2 = (r / 12.0) * term1;
					term3 = term1 - 1.0;
					
					// For 1000 in field 0 at 12 % over 12 months: term1 ≈ 1.126825, term2 ≈
					// 0.01126825, term3 ≈ 0.126825, giving about 88.85.
					double pmt = pv * term2 / term3;
					
					String fv;
					if ((fv = Numbers.getInstance().format(Numbers.round(pmt, 2), 10)) != null) {
						inputFields[3].setString(fv);
						itemStateChanged(inputFields[3]);
					}
					else {
						String message = Messages.get(11, new String[] {String.valueOf(10)});
						Alert alert = new Alert(Messages.get(28), message, null, AlertType.INFO);
						DisplayManager.getInstance().show(alert);
						return;
					}
				} catch (ArithmeticException e1) {
					Alert alert = new Alert(Messages.get(28), e1.getMessage(), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				} catch (NumberFormatException e2) {
					Alert alert = new Alert(Messages.get(28), Messages.get(8), null, AlertType.INFO);
					DisplayManager.getInstance().show(alert);
				}
			}
		}		
	}

	/**
	 * Each else-if condition is the exact complement of its if, so every field ends in one of two
	 * states: Calculate as its default, or the placeholder (or no default). With all four fields
	 * filled, every field offers Calculate.
	 */
	public void itemStateChanged(Item item) {
		// A field gets the calculate command only when the other three fields hold input
		if (item instanceof TextField) {
			if (inputFields[1].getString().length() > 0 &&
				inputFields[2].getString().length() > 0 &&
				inputFields[3].getString().length() > 0) {
					
				// A previous default stays on the item as an ordinary command after
				// setDefaultCommand, so the placeholder must be removed explicitly.
				inputFields[0].setDefaultCommand(calculateCommand);
				if (useDefaultCommands) {
					inputFields[0].removeCommand(blankCommand);
				}
			} 
			else if (inputFields[1].getString().length() == 0 ||
					inputFields[2].getString().length() == 0 ||
					inputFields[3].getString().length() == 0) {
					
				if (useDefaultCommands) {
					inputFields[0].setDefaultCommand(blankCommand);
				}
				// Removing Calculate also clears it as the default when it was one, so without
				// placeholders the field is left with no default.
				inputFields[0].removeCommand(calculateCommand);
			}
							
			if (inputFields[0].getString().length() > 0 &&
				inputFields[2].getString().length() > 0 &&
				inputFields[3].getString().length() > 0) {
					
				inputFields[1].setDefaultCommand(calculateCommand);
				if (useDefaultCommands) {
					inputFields[1].removeCommand(blankCommand);
				}
			}
			else if (inputFields[0].getString().length() == 0 ||
					inputFields[2].getString().length() == 0 ||
					inputFields[3].getString().length() == 0) {
					
				if (useDefaultCommands) {
					inputFields[1].setDefaultCommand(blankCommand);
				}
				inputFields[1].removeCommand(calculateCommand);
			}
										
			if (inputFields[0].getString().length() > 0 &&
				inputFields[1].getString().length() > 0 &&
				inputFields[3].getString().length() > 0) {
				
				inputFields[2].setDefaultCommand(calculateCommand);
				if (useDefaultCommands) {
					inputFields[2].removeCommand(blankCommand);
				}
			}
			else if (inputFields[0].getString().length() == 0 ||
					inputFields[1].getString().length() == 0 ||
					inputFields[3].getString().length() == 0) {
				
				if (useDefaultCommands) {
					inputFields[2].setDefaultCommand(blankCommand);
				}
				inputFields[2].removeCommand(calculateCommand);
			}
			
			if (inputFields[0].getString().length() > 0 &&
				inputFields[1].getString().length() > 0 &&
				inputFields[2].getString().length() > 0) {
					
				inputFields[3].setDefaultCommand(calculateCommand);
				if (useDefaultCommands) {
					inputFields[3].removeCommand(blankCommand);
				}
			}
			else if (inputFields[0].getString().length() == 0 ||
					inputFields[1].getString().length() == 0 ||
					inputFields[2].getString().length() == 0) {
					
				if (useDefaultCommands) {
					inputFields[3].setDefaultCommand(blankCommand);
				}
				inputFields[3].removeCommand(calculateCommand);
			}
			
			// MicroEmulator shows only a form's own commands, and FIRE stays in a text field, so the
			// form offers Calculate too while one field is left empty.
			int empty = 0;
			// Counts empty fields so the form-level Calculate follows the same one-unknown rule as
			// the per-field commands.
			for (int i = 0; i < inputFields.length; i++) {
				if (inputFields[i].getString().length() == 0) {
					empty++;
				}
			}
			if (empty == 1) {
				addCommand(calculateCommand);
			}
			else {
				removeCommand(calculateCommand);
			}
			
			Numbers.getInstance().refresh();
		}
	}

	/**
	 * Called once from the constructor, before any field holds text, so every field starts on the
	 * placeholder default.
	 */
	private void addCommands() {
		addCommand(Commands.exitCommand);
		addCommand(firstModeCommand);
		addCommand(secondModeCommand);
		addCommand(Commands.infoCommand);
		
		if (useDefaultCommands) {
			for (int i = 0; i < inputFields.length; i++) {
				inputFields[i].setDefaultCommand(blankCommand);
			}
		}
	}

	/**
	 * Returns pv × ((1+i)^n − 1)/(i·(1+i)^n) with i = r/12, where r is a yearly fraction, not a
	 * percentage. A zero power or zero r is raised as ArithmeticException with message 4 instead
	 * of dividing by zero.
	 */
	private static double computePayment(double r, double n, double pv) {
		double base1 = 1.0 + (r / 12.0);
		double exp1 = n;
		
		double term1, term3, term4;
		
		if ((term1 = MathFunctions.getInstance().pow(base1, exp1)) == 0.0) {
			throw new ArithmeticException(Messages.get(4));
		}
		
		if (r == 0.0) {
			throw new ArithmeticException(Messages.get(4));
		}
		
		term3 = term1 - 1.0;
		term4 = (r / 12.0) * term1;
									
		return pv * term3 / term4;
	}
	
	/**
	 * Bisection over 20 halvings, starting at 50 % with a step of 25, so the result stays strictly
	 * between 0 and 100 % and the last step is 25/2^19 ≈ 0.00005. computePayment falls as the rate
	 * rises, so a computed value above the target raises the rate and one below lowers it. An
	 * exact match returns early.
	 */
	private double solveRate(double pmt, double n, double pv) {
		double rv = 50.0;
		double range = rv / 2.0;
		
		double calculatedPayment;
		for (int i = 0; i < 20; i++) {
			calculatedPayment = computePayment(rv / 100.0, n, pv);
			
			if (calculatedPayment > pmt) {
				rv += range;
			}
			else if (calculatedPayment < pmt) {
				rv -= range;
			}
			else if (calculatedPayment == pmt) {
				return rv;
			}
			
			range /= 2.0;
		}
		return rv;
	}
	
	/**
	 * Uses Double.parseDouble rather than Numbers.parse; text it cannot read is left unchanged for
	 * the caller's own parse to deal with.
	 */
	private void capRate() {
		// Provide sanity check on interest rate
		try {				
			double rate = Double.parseDouble(inputFields[1].getString());
			if (rate > 100.0) {
				inputFields[1].setString(Numbers.getInstance().format(100.0, 5));
			}
		} catch (NumberFormatException e3) {
			/* ignore */
		}		
	}
	
	/**
	 * After a successful parse, values below 1, including 0 and negatives, become 1. The caller's
	 * zero and negative checks then never see such a count.
	 */
	private void floorPeriods() {
		// Prevent number of periods from falling below 1
		try {
			double numberOfPeriods = Double.parseDouble(inputFields[2].getString());
			if (numberOfPeriods < 1.0) {
				inputFields[2].setString(Numbers.getInstance().format(1.0, 5));
			}
		} catch (NumberFormatException e4) {
			/* ignore */
		}		
	}
}
