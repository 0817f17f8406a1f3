/*
 * Tiny Cortex-M4 firmware for the Build Analyzer tests. Built with:
 * arm-none-eabi-gcc -mcpu=cortex-m4 -mthumb -mfpu=fpv4-sp-d16 -mfloat-abi=hard -O1 -nostdlib
 *   -T blink.ld -Wl,-Map=blink.map -o blink.elf blink.c
 * noccm.elf leaves CCMRAM unused: the same flags with -DNO_CCMRAM -Wl,-n -o noccm.elf (no map).
 */
#define LED_PORT (*(volatile unsigned int *)0x40020C14)

int counter = 5;                        /* .data: runs in RAM, loaded from FLASH */
int table[64];                          /* .bss */
const char banner[] = "blink";          /* .rodata */
float scale = 1.5f;                     /* .data */
#ifdef NO_CCMRAM
#define ccm_buffer table                /* noccm.elf: CCMRAM unused */
#else
int ccm_buffer[32] __attribute__((section(".ccmram"))) = { 1 };
#endif

int add(int a, int b) __asm__("_Z3addii");  /* a C++ name: add(int, int) */
int add(int a, int b)
{
	return a + b;
}

void Reset_Handler(void)
{
	for (;;) {
		counter = add(counter, table[counter & 63]) + ccm_buffer[0];
		LED_PORT = (unsigned int)(counter * scale) ^ banner[0];
	}
}

__attribute__((section(".isr_vector"))) void (*const vectors[])(void) = {
	(void (*)(void))0x20020000, Reset_Handler,
};
