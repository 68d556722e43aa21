/*
 * Checks two edge cases of the injection visitors. An AgentMethodVisitor on a bare asmdex
 * MethodVisitor, with no method writer behind it, takes an instruction and visitEnd without
 * throwing. A fresh LifecycleMethodInjector adds 0 registers to a plain run method.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.ow2.asmdex.MethodVisitor;

public class InjectionVisitorTest {

	private static final int API = InstrumentationRegistry.API_VERSION;

	@Test
	public void visitorWithoutMethodWriterSkipsCodeSize() {
		MethodMetricsVisitor visitor = new AgentMethodVisitor(API, new MethodVisitor(API), new ClassInfo("Lcom/example/Main;"), new MemberInfo(1, "run", "V", null, null));
		visitor.visitVarInsn(18, 0, 1);
		visitor.visitEnd();
	}

	@Test
	public void registersInstrumentedBeforeAnyHook() {
		InstrumentationRegistry.getInstance().setMetadata(new ApplicationMetadata());
		LifecycleMethodInjector injector = new LifecycleMethodInjector("Lcom/example/Main;");
		assertEquals(0, injector.instrumentMethodRegisters(new MethodVisitor(API), new MethodRef("Lcom/example/Main;", "run", "V"), new int[] { 0 }));
	}
}
