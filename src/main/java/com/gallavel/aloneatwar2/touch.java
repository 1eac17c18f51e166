/*
 * Holds one touch as plain fields: action code, position and pointer id.
 */
package com.gallavel.aloneatwar2;

class touch {
	int act, x, y, id;

	touch(int act, int x, int y, int id) {
		this.act = act;
		this.x = x;
		this.y = y;
		this.id = id;
	}
}
