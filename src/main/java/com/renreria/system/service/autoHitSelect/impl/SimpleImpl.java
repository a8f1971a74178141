/*
 * Returns a fixed list of ten SelectOption entries whatever param is; param is only printed to
 * standard output.
 */
package com.renreria.system.service.autoHitSelect.impl;

import com.renreria.system.service.autoHitSelect.AutoHitSelect;
import com.renreria.system.service.autoHitSelect.SelectOption;

import java.util.ArrayList;
import java.util.List;

public class SimpleImpl implements AutoHitSelect {

	@Override
	public List<SelectOption> getList(String param) {
		System.out.println("param:"+param);
		List<SelectOption> list = new ArrayList<SelectOption>();

		// i runs from 0 to 9, giving ids id_0 through id_9, with text and value carrying the same
		// index.
		for (int i = 0; i < 10; i++) {
			SelectOption selectOption = new SelectOption();
			selectOption.setId("id_" + i);
			selectOption.setText("名称" + i);
			selectOption.setValue("值" + i);
			list.add(selectOption);
		}
		return list;
	}

}
