/**
 * Runs a numbered-state machine: each tick runs the current state's update hook, and when the
 * number 42 is set in FontMetrics it completes a pending transition. That transition runs the
 * outgoing state's prepare hook, records previousState, switches to nextState, optionally runs the
 * new state's entry hook, applies any pending view change through AppHost, and clears 42.
 * Subclasses supply the per-state hooks, and the two schedule methods set nextState and queue 42.
 * The machine starts in state 0 with state 2 pending.
 */
public abstract class StateMachine {
	/**
	 * State 0 matches no case in any dispatch switch, so the initial state has no hooks of its
	 * own.
	 */
	public byte state;
	
	/**
	 * Usually the state that was just left; leaving state 47 or 48 records a caller held in
	 * GameState instead.
	 */
	public byte previousState;
	public byte nextState;
	
	/**
	 * Decides whether enterState runs on the next switch; scheduleStateNoEntry sets it false.
	 */
	public boolean entering;
	/**
	 * Set true by the constructor and by both schedule methods; tick reads it but does not reset
	 * it.
	 */
	public boolean needsPrepare;
	
	public StateMachine() {
		// Queues 0x2A (42), the same number tick tests with isBitSet and clears with clearBit, so
		// a later tick moves from state 0 to state 2 and runs state 2's entry hook.
		state = 0x00;
		nextState = 0x02;
		
		entering = true;
		needsPrepare = true;
		FontMetrics.addToQueue(0x2A);
	}
	
	// Updates the current state; when a transition is pending, switches to the scheduled state.
	public void tick() {
		// The update hook always runs, for the state current at the start of the tick, before any
		// transition check, including on the tick that switches.
		updateState();
		
		if (!FontMetrics.isBitSet(42))
			return;
		
		// The prepare hook dispatches on the outgoing state, because state has not been replaced
		// yet.
		if (needsPrepare)
			prepareState();
		
		// For 48 or 47, previousState takes GameState.exitCaller or GameState.loadCaller rather
		// than 48 or 47 itself.
		if (state == 48)
			previousState = GameState.exitCaller;
		else if (state == 47)
			previousState = GameState.loadCaller;
		else
			previousState = state;
		state = nextState;
		
		// The refresh runs after state has changed and before the entry hook.
		if (FontMetrics.refreshPending)
			FontMetrics.refresh();
		
		// Dispatches on the new state, so the entry hook sees state equal to nextState.
		if (entering)
			enterState();
		
		// The flag is cleared even when viewSuppressed is true, so a suppressed view change is
		// dropped rather than deferred to a later tick.
		if (GameState.viewUpdatePending) {
			if (GameState.useAlternateView) {
				if (!GameState.viewSuppressed)
					AppHost.current.applyAlternateView();
			} else {
				if (!GameState.viewSuppressed)
					AppHost.current.applyDefaultView();
			}
			GameState.viewUpdatePending = false;
		}
		
		// Ticks that return early at the isBitSet check leave 42 untouched; it is cleared only
		// here, after every transition step.
		FontMetrics.clearBit(42);
	}
	
	/**
	 * A second call before the transition happens overwrites nextState and the flags, so the last
	 * scheduled state wins.
	 */
	public final void scheduleStateWithEntry(byte state) {
		nextState = state;
		entering = true;
		needsPrepare = true;
		FontMetrics.addToQueue(42);
	}
	
	/**
	 * Skips only the new state's entry hook; the outgoing state's prepare hook still runs because
	 * needsPrepare is set.
	 */
	public final void scheduleStateNoEntry(byte state) {
		nextState = state;
		entering = false;
		needsPrepare = true;
		FontMetrics.addToQueue(42);
	}
	
	/**
	 * Only states 22, 32, 37, 38 and 39 have prepare hooks. The other listed cases return doing
	 * nothing, the same as any unlisted value.
	 */
	private final void prepareState() {
		switch (state) {
		case 4:
			return;
		case 5:
			return;
		case 12:
			return;
		case 13:
			return;
		case 14:
			return;
		case 15:
			return;
		case 16:
			return;
		case 17:
			return;
		case 18:
			return;
		case 22:
			onPrepareState22();
			return;
		case 27:
			return;
		case 32:
			onPrepareState32();
			return;
		case 36:
			return;
		case 37:
			onPrepareState37();
			return;
		case 38:
			onPrepareState38();
			return;
		case 39:
			onPrepareState39();
			return;
		}
	}
	
	/**
	 * Covers states 1 to 48. State 30 is an explicit no-op, and 0 or any other value falls through
	 * with no effect.
	 */
	private final void enterState() {
		switch (state) {
		case 1:
			onEnterState1();
			return;
		case 2:
			onEnterState2();
			return;
		case 3:
			onEnterState3();
			return;
		case 4:
			onEnterState4();
			return;
		case 5:
			onEnterState5();
			return;
		case 6:
			onEnterState6();
			return;
		case 7:
			onEnterState7();
			return;
		case 8:
			onEnterState8();
			return;
		case 9:
			onEnterState9();
			return;
		case 10:
			onEnterState10();
			return;
		case 11:
			onEnterState11();
			return;
		case 12:
			onEnterState12();
			return;
		case 13:
			onEnterState13();
			return;
		case 14:
			onEnterState14();
			return;
		case 15:
			onEnterState15();
			return;
		case 16:
			onEnterState16();
			return;
		case 17:
			onEnterState17();
			return;
		case 18:
			onEnterState18();
			return;
		case 19:
			onEnterState19();
			return;
		case 20:
			onEnterState20();
			return;
		case 21:
			onEnterState21();
			return;
		case 22:
			onEnterState22();
			return;
		case 23:
			onEnterState23();
			return;
		case 24:
			onEnterState24();
			return;
		case 25:
			onEnterState25();
			return;
		case 26:
			onEnterState26();
			return;
		case 27:
			onEnterState27();
			return;
		case 28:
			onEnterState28();
			return;
		case 29:
			onEnterState29();
			return;
		case 30:
			return;
		case 31:
			onEnterState31();
			return;
		case 32:
			onEnterState32();
			return;
		case 33:
			onEnterState33();
			return;
		case 34:
			onEnterState34();
			return;
		case 35:
			onEnterState35();
			return;
		case 36:
			onEnterState36();
			return;
		case 37:
			onEnterState37();
			return;
		case 38:
			onEnterState38();
			return;
		case 39:
			onEnterState39();
			return;
		case 40:
			onEnterState40();
			return;
		case 41:
			onEnterState41();
			return;
		case 42:
			onEnterState42();
			return;
		case 43:
			onEnterState43();
			return;
		case 44:
			onEnterState44();
			return;
		case 45:
			onEnterState45();
			return;
		case 46:
			onEnterState46();
			return;
		case 47:
			onEnterState47();
			return;
		case 48:
			onEnterState48();
			return;
		}
	}
	
	/**
	 * Uses the same numbering as enterState: state 30 does nothing, and values outside 1 to 48 are
	 * ignored.
	 */
	private final void updateState() {
		switch (state) {
		case 1:
			onUpdateState1();
			return;
		case 2:
			onUpdateState2();
			return;
		case 3:
			onUpdateState3();
			return;
		case 4:
			onUpdateState4();
			return;
		case 5:
			onUpdateState5();
			return;
		case 6:
			onUpdateState6();
			return;
		case 7:
			onUpdateState7();
			return;
		case 8:
			onUpdateState8();
			return;
		case 9:
			onUpdateState9();
			return;
		case 10:
			onUpdateState10();
			return;
		case 11:
			onUpdateState11();
			return;
		case 12:
			onUpdateState12();
			return;
		case 13:
			onUpdateState13();
			return;
		case 14:
			onUpdateState14();
			return;
		case 15:
			onUpdateState15();
			return;
		case 16:
			onUpdateState16();
			return;
		case 17:
			onUpdateState17();
			return;
		case 18:
			onUpdateState18();
			return;
		case 19:
			onUpdateState19();
			return;
		case 20:
			onUpdateState20();
			return;
		case 21:
			onUpdateState21();
			return;
		case 22:
			onUpdateState22();
			return;
		case 23:
			onUpdateState23();
			return;
		case 24:
			onUpdateState24();
			return;
		case 25:
			onUpdateState25();
			return;
		case 26:
			onUpdateState26();
			return;
		case 27:
			onUpdateState27();
			return;
		case 28:
			onUpdateState28();
			return;
		case 29:
			onUpdateState29();
			return;
		case 30:
			return;
		case 31:
			onUpdateState31();
			return;
		case 32:
			onUpdateState32();
			return;
		case 33:
			onUpdateState33();
			return;
		case 34:
			onUpdateState34();
			return;
		case 35:
			onUpdateState35();
			return;
		case 36:
			onUpdateState36();
			return;
		case 37:
			onUpdateState37();
			return;
		case 38:
			onUpdateState38();
			return;
		case 39:
			onUpdateState39();
			return;
		case 40:
			onUpdateState40();
			return;
		case 41:
			onUpdateState41();
			return;
		case 42:
			onUpdateState42();
			return;
		case 43:
			onUpdateState43();
			return;
		case 44:
			onUpdateState44();
			return;
		case 45:
			onUpdateState45();
			return;
		case 46:
			onUpdateState46();
			return;
		case 47:
			onUpdateState47();
			return;
		case 48:
			onUpdateState48();
			return;
		}
	}
	
	/**
	 * One entry hook per state number from 1 to 48, with none for 30.
	 */
	public abstract void onEnterState1();
	public abstract void onEnterState2();
	public abstract void onEnterState3();
	public abstract void onEnterState4();
	public abstract void onEnterState5();
	public abstract void onEnterState6();
	public abstract void onEnterState7();
	public abstract void onEnterState8();
	public abstract void onEnterState9();
	public abstract void onEnterState10();
	public abstract void onEnterState11();
	public abstract void onEnterState12();
	public abstract void onEnterState13();
	public abstract void onEnterState14();
	public abstract void onEnterState15();
	public abstract void onEnterState16();
	public abstract void onEnterState17();
	public abstract void onEnterState18();
	public abstract void onEnterState19();
	public abstract void onEnterState20();
	public abstract void onEnterState21();
	public abstract void onEnterState22();
	public abstract void onEnterState23();
	public abstract void onEnterState24();
	public abstract void onEnterState25();
	public abstract void onEnterState26();
	public abstract void onEnterState27();
	public abstract void onEnterState28();
	public abstract void onEnterState29();
	public abstract void onEnterState31();
	public abstract void onEnterState32();
	public abstract void onEnterState33();
	public abstract void onEnterState34();
	public abstract void onEnterState35();
	public abstract void onEnterState36();
	public abstract void onEnterState37();
	public abstract void onEnterState38();
	public abstract void onEnterState39();
	public abstract void onEnterState40();
	public abstract void onEnterState41();
	public abstract void onEnterState42();
	public abstract void onEnterState43();
	public abstract void onEnterState44();
	public abstract void onEnterState45();
	public abstract void onEnterState46();
	public abstract void onEnterState47();
	public abstract void onEnterState48();
	
	/**
	 * One update hook per state number from 1 to 48, with none for 30, called every tick while
	 * that state is current.
	 */
	public abstract void onUpdateState1();
	public abstract void onUpdateState2();
	public abstract void onUpdateState3();
	public abstract void onUpdateState4();
	public abstract void onUpdateState5();
	public abstract void onUpdateState6();
	public abstract void onUpdateState7();
	public abstract void onUpdateState8();
	public abstract void onUpdateState9();
	public abstract void onUpdateState10();
	public abstract void onUpdateState11();
	public abstract void onUpdateState12();
	public abstract void onUpdateState13();
	public abstract void onUpdateState14();
	public abstract void onUpdateState15();
	public abstract void onUpdateState16();
	public abstract void onUpdateState17();
	public abstract void onUpdateState18();
	public abstract void onUpdateState19();
	public abstract void onUpdateState20();
	public abstract void onUpdateState21();
	public abstract void onUpdateState22();
	public abstract void onUpdateState23();
	public abstract void onUpdateState24();
	public abstract void onUpdateState25();
	public abstract void onUpdateState26();
	public abstract void onUpdateState27();
	public abstract void onUpdateState28();
	public abstract void onUpdateState29();
	public abstract void onUpdateState31();
	public abstract void onUpdateState32();
	public abstract void onUpdateState33();
	public abstract void onUpdateState34();
	public abstract void onUpdateState35();
	public abstract void onUpdateState36();
	public abstract void onUpdateState37();
	public abstract void onUpdateState38();
	public abstract void onUpdateState39();
	public abstract void onUpdateState40();
	public abstract void onUpdateState41();
	public abstract void onUpdateState42();
	public abstract void onUpdateState43();
	public abstract void onUpdateState44();
	public abstract void onUpdateState45();
	public abstract void onUpdateState46();
	public abstract void onUpdateState47();
	public abstract void onUpdateState48();
	
	/**
	 * Prepare hooks are called for the outgoing state, before state is replaced.
	 */
	public abstract void onPrepareState22();
	public abstract void onPrepareState32();
	public abstract void onPrepareState37();
	public abstract void onPrepareState38();
	public abstract void onPrepareState39();
}
