// Host replacement (test and run class path only): a Java agent that gives the JVM's
// java.util.Locale.getISO3Country() Android's answer for a three-letter region, which Android returns
// as it is where the JVM throws MissingResourceException. Robolectric runs the app on the JVM's
// Locale, so the app's three-letter voice locales (eng/GBR/...) need this to behave as on Android.
package com.brinetec.host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Locale;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class AndroidLocaleAgent implements ClassFileTransformer {

	public static void premain(String args, Instrumentation instrumentation) throws Exception {
		instrumentation.addTransformer(new AndroidLocaleAgent(), true);
		instrumentation.retransformClasses(Locale.class);
	}

	@Override
	public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefined,
			ProtectionDomain domain, byte[] bytes) {
		if (!"java/util/Locale".equals(name)) {
			return null;
		}
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
					String[] exceptions) {
				MethodVisitor visitor = super.visitMethod(access, method, descriptor, signature, exceptions);
				if (!"getISO3Country".equals(method)) {
					return visitor;
				}
				return new MethodVisitor(Opcodes.ASM9, visitor) {
					@Override
					public void visitCode() {
						// if (getCountry().length() == 3) return getCountry();
						super.visitCode();
						Label iso2 = new Label();
						super.visitVarInsn(Opcodes.ALOAD, 0);
						super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Locale", "getCountry", "()Ljava/lang/String;", false);
						super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "length", "()I", false);
						super.visitInsn(Opcodes.ICONST_3);
						super.visitJumpInsn(Opcodes.IF_ICMPNE, iso2);
						super.visitVarInsn(Opcodes.ALOAD, 0);
						super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Locale", "getCountry", "()Ljava/lang/String;", false);
						super.visitInsn(Opcodes.ARETURN);
						super.visitLabel(iso2);
						super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}
}
