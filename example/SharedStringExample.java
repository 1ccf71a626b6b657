/*
 * Example: opens the .xlsx named by the first argument, prints its shared string pool, adds each
 * further argument, writes the pool back into the workbook and prints the new counts.
 */
import com.torrimex.jdbc.driver.xlsx.part.SharedString;
import com.torrimex.jdbc.driver.xlsx.part.SharedStringReader;
import com.torrimex.jdbc.driver.xlsx.part.XlsFileHelper;

import java.io.File;

public class SharedStringExample {

	public static void main(String[] args) throws Exception {
		final XlsFileHelper fileHelper = new XlsFileHelper(new File(args[0]));
		final SharedString pool = SharedStringReader.read(fileHelper);
		System.out.println("count=" + pool.getCount() + " uniqueCount=" + pool.getUniqueCount());
		for (int index = 0; index < pool.getUniqueCount(); index++) {
			System.out.println(index + ": " + pool.getValue(index));
		}
		for (int i = 1; i < args.length; i++) {
			System.out.println("added \"" + args[i] + "\" at " + pool.addValue(args[i]));
		}
		pool.write(fileHelper);
		System.out.println("written: count=" + pool.getCount() + " uniqueCount=" + pool.getUniqueCount());
	}
}
