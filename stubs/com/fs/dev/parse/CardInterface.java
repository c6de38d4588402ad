// Small stand-in for the missing FS framework interface com.fs.dev.parse.CardInterface.
package com.fs.dev.parse;

public interface CardInterface {
	String getCard();
}
