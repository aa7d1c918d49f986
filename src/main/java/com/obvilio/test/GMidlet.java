package com.obvilio.test;

import unnamed.GameCanvas;
import unnamed.GameMidlet;
import unnamed.SplashScene;

public class GMidlet extends GameMidlet {

	// ------------------------------------------------------------
	protected final GameMidlet createGame() {
		// The midlet doubles as its own game object, so no second instance is created.
		return this;
	}

	protected final GameCanvas createEngine() {
		return (new GameCanvas());
	}

	protected final SplashScene createScene() {
		// The splash scene receives this midlet as its owner.
		return (new SplashScene(176, 220, this));
	}

	// ------------------------------------------------------------
	public void onPause() {
		initialize();
	}

	// ------------------------------------------------------------
	public void onDestroy() {
		showCanvas();
	}

}
